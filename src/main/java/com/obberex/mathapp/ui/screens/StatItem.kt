/*
 * Draws one headline number with its caption below, both centred horizontally in a column. The
 * value is bold primary blue at scaled size 20, and the label is grey at size 12 and
 * centre-aligned, so a label that wraps stays centred under its value.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.obberex.mathapp.ui.theme.AzulPrincipal
import com.obberex.mathapp.ui.theme.GrisTexto
import com.obberex.mathapp.utils.scaledFont

// Una cifra destacada con su etiqueta debajo
@Composable
fun StatItem(modifier: Modifier, value: String, label: String) {
    // Width comes only from the caller's modifier; the screens pass Modifier.weight(1f) inside a
    // Row so that several items share the width evenly.
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = AzulPrincipal, fontSize = scaledFont(20), fontWeight = FontWeight.Bold)
        Text(label, color = GrisTexto, fontSize = scaledFont(12), textAlign = TextAlign.Center)
    }
}
