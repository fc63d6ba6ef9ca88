package com.obberex.mathapp.ui.screens

import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.obberex.mathapp.ui.theme.AzulPrincipal
import com.obberex.mathapp.ui.theme.GrisTexto
import com.obberex.mathapp.ui.theme.RojoSecundario
import com.obberex.mathapp.ui.viewmodel.CorrectChallengeViewModel
import com.obberex.mathapp.utils.MathText
import com.obberex.mathapp.utils.scaledFont

/**
 * Corrección de una solución: el reto (enunciado e imagen), la foto enviada por el alumno y los
 * botones para marcarla como correcta o incorrecta. Después se vuelve al buzón.
 */
@Composable
fun MensajeDetalleScreen(
    navController: NavController,
    mensajeId: String,
    viewModel: CorrectChallengeViewModel = viewModel()
) {
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    var imageForDialog by remember { mutableStateOf<ImageBitmap?>(null) }

    LaunchedEffect(mensajeId) { viewModel.loadSubmissionData(mensajeId) }

    LaunchedEffect(uiState.isSuccess) {
        if (uiState.isSuccess) {
            Toast.makeText(context, "Corrección guardada", Toast.LENGTH_SHORT).show()
            // El buzón recarga su lista al volver.
            navController.previousBackStackEntry?.savedStateHandle?.set("shouldRefresh", true)
            navController.popBackStack()
        }
    }
    LaunchedEffect(uiState.error) { uiState.error?.let { Toast.makeText(context, it, Toast.LENGTH_LONG).show() } }

    Scaffold(
        topBar = { BackTopBar("Corregir reto", navController) },
        bottomBar = {
            Row(modifier = Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Button(
                    onClick = { viewModel.gradeSubmission(mensajeId, false) },
                    enabled = !uiState.isLoading,
                    modifier = Modifier.weight(1f).height(50.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = RojoSecundario)
                ) {
                    Icon(Icons.Default.Close, contentDescription = null)
                    Spacer(Modifier.width(4.dp))
                    Text("Incorrecto", fontSize = scaledFont(16))
                }
                Button(
                    onClick = { viewModel.gradeSubmission(mensajeId, true) },
                    enabled = !uiState.isLoading,
                    modifier = Modifier.weight(1f).height(50.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2E7D32))
                ) {
                    Icon(Icons.Default.Check, contentDescription = null)
                    Spacer(Modifier.width(4.dp))
                    Text("Correcto", fontSize = scaledFont(16))
                }
            }
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            if (uiState.isLoading && uiState.studentName.isEmpty()) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            } else {
                Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                    Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        StudentAvatar(uiState.studentPhotoBase64, size = 56)
                        Spacer(Modifier.width(12.dp))
                        Column {
                            Text(uiState.studentName, fontWeight = FontWeight.Bold, fontSize = scaledFont(18), color = MaterialTheme.colorScheme.onSurface)
                            Text("Enviado el ${uiState.dateStr}", fontSize = scaledFont(13), color = GrisTexto)
                        }
                    }
                    CardSection {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(uiState.problemTitle, fontWeight = FontWeight.Bold, fontSize = scaledFont(18), color = AzulPrincipal)
                            MathText(uiState.problemStatement, color = MaterialTheme.colorScheme.onSurface, fontSize = scaledFont(16))
                            rememberBase64Bitmap(uiState.problemImageBase64)?.asImageBitmap()?.let { ZoomableImage(it, "Imagen del problema") { imageForDialog = it } }
                        }
                    }
                    CardSection {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            SectionTitle("Solución del alumno")
                            val solution = rememberBase64Bitmap(uiState.submissionImageBase64)?.asImageBitmap()
                            if (solution != null) {
                                ZoomableImage(solution, "Solución del alumno") { imageForDialog = solution }
                            } else {
                                Text("No se pudo cargar la imagen enviada.", fontSize = scaledFont(14), color = GrisTexto)
                            }
                        }
                    }
                }
            }
        }
    }

    imageForDialog?.let { FullscreenImageDialog(imageBitmap = it, onDismiss = { imageForDialog = null }) }
}

@Composable
private fun ZoomableImage(image: ImageBitmap, description: String, onClick: () -> Unit) {
    Image(
        bitmap = image,
        contentDescription = description,
        contentScale = ContentScale.Fit,
        modifier = Modifier.fillMaxWidth().height(220.dp).clip(RoundedCornerShape(12.dp)).clickable { onClick() }
    )
}

/**
 * Foto de perfil guardada en Base64; sin foto (o ilegible) se muestra un icono de persona.
 */
@Composable
internal fun StudentAvatar(photoBase64: String?, size: Int) {
    val photo = rememberBase64Bitmap(photoBase64)?.asImageBitmap()
    Box(
        modifier = Modifier.size(size.dp).clip(CircleShape).background(GrisTexto.copy(alpha = 0.3f)),
        contentAlignment = Alignment.Center
    ) {
        if (photo != null) {
            Image(bitmap = photo, contentDescription = "Foto del alumno", contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        } else {
            Icon(Icons.Default.Person, contentDescription = "Foto del alumno", tint = Color.White)
        }
    }
}
