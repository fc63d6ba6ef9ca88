/*
 * Supplies two fixed dropdown entries. Each click first stores its own label in the shared
 * selectedRole state and then clears the shared expanded flag, so a single tap both picks a role
 * and closes the menu.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class RegisterRoleDropdownItems(
    private val selectedRole: MutableState<String>,
    private val expanded: MutableState<Boolean>
) {

    @Composable
    operator fun ColumnScope.invoke() {
        DropdownMenuItem(
            text = { Text("Estudiante") },
            onClick = {
                selectedRole.value = "Estudiante"
                expanded.value = false
            }
        )
        DropdownMenuItem(
            text = { Text("Profesor") },
            onClick = {
                selectedRole.value = "Profesor"
                expanded.value = false
            }
        )
    }
}
