package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import com.obberex.mathapp.utils.FontSizeManager
import com.obberex.mathapp.utils.FontSizeStore
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Elige la escala de letra (del 80 % al 150 %). Al guardar se aplica en FontSizeManager y se
 * guarda con FontSizeStore; el diálogo se cierra cuando el valor ya está guardado.
 */
@Composable
fun FontSettingsDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var escala by remember { mutableFloatStateOf(FontSizeManager.fontScale) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Tamaño de letra") },
        text = {
            Column {
                Text("Texto de ejemplo", fontSize = 16.sp * escala)
                Slider(value = escala, onValueChange = { escala = it }, valueRange = 0.8f..1.5f, steps = 6)
                Text("${(escala * 100).roundToInt()} %")
            }
        },
        confirmButton = {
            TextButton(onClick = {
                FontSizeManager.fontScale = escala
                scope.launch {
                    FontSizeStore.setFontScale(context, escala)
                    onDismiss()
                }
            }) { Text("Guardar") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } }
    )
}
