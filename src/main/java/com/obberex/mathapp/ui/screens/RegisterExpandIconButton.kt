/*
 * Renders a down-arrow icon button whose only effect is to set a flag that the caller shares and
 * owns.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class RegisterExpandIconButton(private val expanded: MutableState<Boolean>) {

    @Composable
    operator fun invoke() {
        IconButton(
            onClick = { expanded.value = true },
            content = { Icon(Icons.Outlined.KeyboardArrowDown, contentDescription = "Seleccionar rol") }
        )
    }
}
