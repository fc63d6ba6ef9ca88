/*
 * Builds the edit and delete entries of a problem's dropdown menu. Each entry first collapses the
 * menu through the shared expanded state and then runs the caller's action, so the menu is already
 * closed when the action navigates away or opens a dialog.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class ProblemMenuContent(
    private val onEditClick: () -> Unit,
    private val onDeleteClick: () -> Unit,
    private val menuExpanded: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.Content() {

        // Remembered only against onEditClick; the lambda reads menuExpanded through this
        // instance, so a new ProblemMenuContent holding a different state object but the same
        // callback keeps the old lambda.
        val onEditItemClick =
            remember(onEditClick) {
                {
                    menuExpanded.value = false
                    onEditClick()
                }
            }
        DropdownMenuItem(
            text = { Text("Editar") },
            onClick = onEditItemClick,
            leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) }
        )

        // Same close-then-act order as the edit entry.
        val onDeleteItemClick =
            remember(onDeleteClick) {
                {
                    menuExpanded.value = false
                    onDeleteClick()
                }
            }
        DropdownMenuItem(
            text = { Text("Borrar") },
            onClick = onDeleteItemClick,
            leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) }
        )
    }
}
