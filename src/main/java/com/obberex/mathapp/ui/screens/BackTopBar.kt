/*
 * Shared pieces of the history and detail screens. A top bar whose arrow pops the back stack, a
 * full-area status view for loading or empty states, a millisecond date formatter, and a
 * remembered decoder that turns a Base64 string into a Bitmap or null. The screens call
 * ScreenStatus and then return early, so their lists are drawn only when there is data.
 */
package com.obberex.mathapp.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.obberex.mathapp.utils.scaledFont
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Barra superior de las pantallas de historial y detalle: título y flecha para volver atrás.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun BackTopBar(title: String, navController: NavController) {
    TopAppBar(
        title = { Text(title, fontSize = scaledFont(20), fontWeight = FontWeight.Bold) },
        navigationIcon = {
            IconButton(onClick = { navController.popBackStack() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver")
            }
        }
    )
}

/**
 * Ocupa el área de contenido con un indicador de carga o, si no carga, con un aviso centrado.
 */
@Composable
internal fun ScreenStatus(padding: PaddingValues, isLoading: Boolean, message: String) {
    // Two paddings are applied: the first keeps clear of the Scaffold bars, the second adds a 24
    // dp margin so long messages wrap away from the edges.
    Box(Modifier.fillMaxSize().padding(padding).padding(24.dp), contentAlignment = Alignment.Center) {
        // With isLoading true the message is ignored, so callers may pass an empty string while
        // loading.
        if (isLoading) CircularProgressIndicator()
        else Text(message, fontSize = scaledFont(16), textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** Fecha en milisegundos como "dd/MM/yyyy HH:mm", igual que en el detalle de los retos. */
internal fun formatFecha(millis: Long): String =
    SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("es", "ES")).format(Date(millis))

/**
 * Decodifica una imagen guardada en Base64 (fotos y enunciados); null si falta o no es una imagen.
 */
@Composable
internal fun rememberBase64Bitmap(base64: String?): Bitmap? = remember(base64) {
    // The result is remembered per string, so a recomposition with the same base64 does not decode
    // it again.
    try {
        // A null, empty or blank input returns null without calling the decoder.
        if (base64.isNullOrBlank()) null
        else Base64.decode(base64, Base64.DEFAULT).let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    } catch (e: Exception) {
        // Invalid Base64 makes Base64.decode throw an IllegalArgumentException, which ends up here
        // as null.
        null
    }
}
