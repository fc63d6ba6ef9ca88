/*
 * Cancel button for a date picker that only sets the caller's visibility flag to false, leaving
 * any chosen date unchanged.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun DatePickerDismissButton(showDatePicker: MutableState<Boolean>) {
                    TextButton(onClick = { showDatePicker.value = false }) {
                        Text("Cancelar")
                    }
}
