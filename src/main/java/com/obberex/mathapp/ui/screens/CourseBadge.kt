/*
 * Small rounded label showing the course of a problem, with background and text colours switched
 * by isDark.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obberex.mathapp.data.model.Course
import com.obberex.mathapp.ui.theme.AzulPrincipal
import com.obberex.mathapp.utils.scaledFont

// Etiqueta con el curso de un problema (el problema guarda el nombre del enum)
@Composable
fun CourseBadge(curso: String, isDark: Boolean) {
    // The stored string is matched against Course enum names. A match shows its label, and
    // anything else is shown unchanged as raw text. Clip comes before background so the fill takes
    // the rounded shape, and padding comes after it so the spacing sits inside the filled area.
    Text(
        text = Course.entries.find { it.name == curso }?.label ?: curso,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (isDark) AzulPrincipal.copy(alpha = 0.4f) else Color(0xFFBBDEFB))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = if (isDark) Color.White else AzulPrincipal,
        fontSize = scaledFont(11),
        fontWeight = FontWeight.Bold
    )
}
