/*
 * A callable Compose icon button that sets a caller-owned flag to true. Whatever reads that flag
 * shows the date picker.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Opens the date picker
data class DatePickerToggleButton(val showDatePicker: MutableState<Boolean>) {
    /**
     * The button only ever sets the flag to true, so closing the picker has to clear the same
     * state from other code.
     */
    @Composable
    operator fun invoke() { IconButton(onClick = { showDatePicker.value = true }) { Icon(imageVector = Icons.Default.DateRange, contentDescription = null) } }
}
