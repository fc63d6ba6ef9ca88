/*
 * Supplies a fixed back-arrow icon lambda for an icon slot.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The fixed white tint ignores the theme, and 28.dp overrides the Icon default of 24.dp.
 */
val scapeRoomBackIcon: @Composable (() -> Unit) = @Composable {
    // "Volver" is the text that accessibility services announce for the icon.
    Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = "Volver",
            modifier = Modifier.size(28.dp),
            tint = Color.White
        )
}
