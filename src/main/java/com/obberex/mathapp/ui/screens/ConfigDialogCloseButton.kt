/*
 * A callable Compose button labelled "Cancelar" that writes false into a dialog flag owned by the
 * caller.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Hides the configuration dialog
data class ConfigDialogCloseButton(val showConfigDialog: MutableState<Boolean>) {
    /**
     * Invoking the instance renders the button. Whatever reads the same state must hide the
     * dialog.
     */
    @Composable
    operator fun invoke() { TextButton(onClick = { showConfigDialog.value = false }) { Text(text = "Cancelar") } }
}
