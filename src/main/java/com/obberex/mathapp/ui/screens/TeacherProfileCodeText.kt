/*
 * Shows a code string as large, bold, centered text in the current theme's primary color.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

/**
 * Being private, this composable is only callable from this file.
 */
@Composable
private fun TeacherProfileCodeText(code: String) {
    Text(
        text = code,
        color = MaterialTheme.colorScheme.primary,
        fontSize = 32.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
    )
}
