/*
 * Shows one daily challenge submission loaded by ChallengeDetailViewModel: title, delivery date,
 * correction status, the statement rendered by MathText, an optional problem image and the photo
 * of the solution. Tapping an image stores its bitmap in local state, and a full-screen dialog
 * shows it until it is dismissed. challengeStatus maps the stored status string to a label and a
 * colour, and the history list shares it.
 */
package com.obberex.mathapp.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.obberex.mathapp.ui.theme.AzulPrincipal
import com.obberex.mathapp.ui.theme.GrisTexto
import com.obberex.mathapp.ui.theme.RojoSecundario
import com.obberex.mathapp.ui.viewmodel.ChallengeDetailViewModel
import com.obberex.mathapp.utils.MathText
import com.obberex.mathapp.utils.scaledFont

/**
 * Una entrega de reto diario: el enunciado y su imagen, la foto de la solución y la nota del
 * profesor. Las imágenes se amplían al pulsarlas.
 */
@Composable
fun ChallengeDetailScreen(
    navController: NavController,
    submissionId: String,
    viewModel: ChallengeDetailViewModel = viewModel()
) {
    // Keyed on submissionId, the details load again only if the argument changes.
    LaunchedEffect(submissionId) { viewModel.loadChallengeDetails(submissionId) }
    val uiState by viewModel.uiState.collectAsState()
    // The bitmap now shown full screen; null means no dialog.
    var imagenAmpliada by remember { mutableStateOf<Bitmap?>(null) }

    Scaffold(topBar = { BackTopBar("Detalle del reto", navController) }) { padding ->
        if (uiState.isLoading || uiState.error != null) {
            // While loading, the spinner ignores the message, so the "" fallback matters only if
            // neither field is set, which this branch does not reach.
            ScreenStatus(padding, uiState.isLoading, uiState.error ?: "")
            return@Scaffold
        }
        val (estado, color) = challengeStatus(uiState.status)
        // The outer padding clears the Scaffold bars before scrolling. The inner 16 dp comes after
        // verticalScroll, so it scrolls with the content.
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(uiState.title, fontSize = scaledFont(22), fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
            Text("Entregado el ${uiState.date}", fontSize = scaledFont(14), color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The chip's onClick does nothing; it only shows the status label in its colour.
            AssistChip(
                onClick = {},
                label = { Text(estado, fontWeight = FontWeight.Bold) },
                colors = AssistChipDefaults.assistChipColors(labelColor = color)
            )
            // A blank statement skips both the heading and the text.
            if (uiState.statement.isNotBlank()) {
                SectionTitle("Enunciado")
                MathText(text = uiState.statement, fontSize = scaledFont(16))
            }
            // The problem image is optional: if it is missing or cannot be decoded, nothing is
            // drawn, not even a placeholder.
            rememberBase64Bitmap(uiState.problemImageBase64)?.let { ChallengeImage(it, "Imagen del problema") { imagenAmpliada = it } }
            SectionTitle("Solución entregada")
            // The solution section always shows its heading; if the photo cannot be decoded, a
            // text is shown in its place.
            val solucion = rememberBase64Bitmap(uiState.mySolutionBase64)
            if (solucion != null) ChallengeImage(solucion, "Foto de la solución") { imagenAmpliada = solucion }
            else Text("No se pudo cargar la foto de la solución.", fontSize = scaledFont(14), color = GrisTexto)
        }
    }

    // The dialog is placed outside the Scaffold, so it covers the whole screen. Dismissing it
    // clears the state, which removes it.
    imagenAmpliada?.let { FullscreenImageDialog(imageBitmap = it.asImageBitmap(), onDismiss = { imagenAmpliada = null }) }
}

/**
 * A fixed 220 dp tall box with ContentScale.Fit, so the whole image stays visible with margins.
 * clip comes before clickable, so the ripple keeps the rounded corners.
 */
@Composable
private fun ChallengeImage(bitmap: Bitmap, description: String, onClick: () -> Unit) {
    Image(
        bitmap = bitmap.asImageBitmap(),
        contentDescription = description,
        contentScale = ContentScale.Fit,
        modifier = Modifier.fillMaxWidth().height(220.dp).clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick)
    )
}

/** Texto y color de la nota de una entrega: PENDING, CORRECT o INCORRECT. */
@Composable
internal fun challengeStatus(status: String): Pair<String, Color> = when (status) {
    "CORRECT" -> "Correcto" to AzulPrincipal
    "INCORRECT" -> "Incorrecto" to RojoSecundario
    else -> "Pendiente" to GrisTexto
}
