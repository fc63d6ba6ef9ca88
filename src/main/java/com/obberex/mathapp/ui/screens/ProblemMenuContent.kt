package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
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

        // Keyed only on the callback; menuExpanded is read from the field at click time.
        val onDropdown =
            remember(onEditClick) {
                {
                    // The menu is closed before the action runs, so it is already dismissed when
                    // edit starts.
                    menuExpanded.value = false
                    onEditClick()
                }
            }
        DropdownMenuItem(
            text = MyProblemsScreenSingletons.lambda8,
            onClick = onDropdown,
            leadingIcon = MyProblemsScreenSingletons.lambda9
        )

        val onDropdownMenu =
            remember(onDeleteClick) {
                {
                    // Same order as edit: collapse the menu first, then run delete.
                    menuExpanded.value = false
                    onDeleteClick()
                }
            }
        DropdownMenuItem(
            text = MyProblemsScreenSingletons.lambda10,
            onClick = onDropdownMenu,
            leadingIcon = MyProblemsScreenSingletons.lambda11
        )
    }
}
