/*
 * Confirm button for a date picker that writes the picker's selection into the caller-owned
 * expiration state and closes the picker.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DatePickerConfirmButton(
    datePickerState: DatePickerState,
    expirationDateMillis: MutableState<Long?>,
    showDatePicker: MutableState<Boolean>
) {
                    // The date is written before the flag is cleared, and a null selection
                    // replaces any earlier expiration date with null.
                    TextButton(onClick = {
                        expirationDateMillis.value = datePickerState.selectedDateMillis
                        showDatePicker.value = false
                    }) {
                        Text("OK")
                    }
}
