/*
 * Shows the details of one problem from the state its view model exposes. It checks loading first,
 * then an error, then the loaded problem, and shows a spinner, a message or the full content to
 * match. The content path decodes an optional Base64 image and parses the stored type string into
 * a ProblemType, which picks the solution view used at the end. Tapping the image stores the
 * bitmap in local state and raises a flag, and the dialog after the Scaffold reads both values.
 * InfoRow, TestSolutionView and InputSolutionView are stateless helpers that depend only on their
 * parameters.
 */
package com.obberex.mathapp.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.obberex.mathapp.data.model.ProblemType
import com.obberex.mathapp.data.model.toLabel
import com.obberex.mathapp.ui.viewmodel.AppViewModelProvider
import com.obberex.mathapp.ui.viewmodel.ProblemDetailsViewModel
import com.obberex.mathapp.utils.MathText
import com.obberex.mathapp.utils.scaledFont

/**
 * By default the view model comes from the app's factory, so callers normally pass only the
 * navController, though another model can be injected.
 */
@Composable
fun ProblemDetailsScreen(
    navController: NavController,
    model: ProblemDetailsViewModel = viewModel(factory = AppViewModelProvider.Factory)
) {
    // collectAsState recomposes the screen each time the view model emits a new ui state.
    val uiState by model.uiState.collectAsState()

    // 1. ESTADO PARA CONTROLAR EL DIÁLOGO Y LA IMAGEN A MOSTRAR
    var showImageDialog by remember { mutableStateOf(false) }
    // The bitmap is kept apart from the flag, so closing the dialog leaves it set until the next
    // tap replaces it.
    var imageBitmapForDialog by remember { mutableStateOf<Bitmap?>(null) }

    Scaffold(
        topBar = {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.surface,
                shadowElevation = 3.dp
            ) {
                // The 64dp row serves as the top bar, with the back button and title centred
                // vertically.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(64.dp)
                        .padding(horizontal = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Popping the back stack returns to whichever screen opened this one.
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Atrás")
                    }
                    Text(
                        text = "Detalles del Problema",
                        style = MaterialTheme.typography.titleMedium,
                        fontSize = scaledFont(20),
                        color = MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier.padding(start = 8.dp)
                    )
                }
            }
        }
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = Alignment.TopStart
        ) {
            // Order matters: loading wins over an error, and an error wins over a loaded problem.
            // If none of the three holds, the box stays empty.
            if (uiState.isLoading) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            } else if (uiState.error != null) {
                Text(
                    text = uiState.error!!,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(16.dp),
                    fontSize = scaledFont(16)
                )
            } else if (uiState.problem != null) {
                // Copied into a local val so the rest of the block reads one stable value.
                val problem = uiState.problem!!
                // Keyed on the type string, so the parse runs again only when that string changes.
                // Any name that valueOf rejects falls back to INPUT, so the solution section then
                // shows the free-text answer view.
                val problemType = remember(problem.tipo) {
                    try {
                        ProblemType.valueOf(problem.tipo)
                    } catch (e: Exception) {
                        ProblemType.INPUT
                    }
                }

                // verticalScroll lets long statements and option lists scroll inside the padded
                // area below the top bar.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                ) {
                    Text(
                        text = problem.titulo,
                        style = MaterialTheme.typography.headlineMedium,
                        fontSize = scaledFont(28),
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    // The creator name is shown as given in the ui state; if it is empty, only the
                    // prefix appears.
                    Text(
                        text = "Creado por: ${uiState.creatorName}",
                        style = MaterialTheme.typography.bodyMedium,
                        fontSize = scaledFont(14),
                        fontStyle = FontStyle.Italic,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Spacer(modifier = Modifier.height(24.dp))

                    // A blank image string skips decoding and the whole image block, including its
                    // trailing spacer.
                    if (problem.imagenDescriptiva.isNotBlank()) {
                        // Remembered per image string, so the Base64 and bitmap decoding are not
                        // repeated on every recomposition.
                        val imageBitmap = remember(problem.imagenDescriptiva) {
                            try {
                                // Base64.decode throws on malformed input, and the catch turns
                                // that into null. BitmapFactory returns null for bytes it cannot
                                // decode as an image, so in both cases no image is shown.
                                val imageBytes = Base64.decode(problem.imagenDescriptiva, Base64.DEFAULT)
                                BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                null
                            }
                        }

                        // The image and its spacer appear only when decoding produced a bitmap.
                        imageBitmap?.let {
                            Image(
                                bitmap = it.asImageBitmap(),
                                contentDescription = "Imagen Descriptiva",
                                contentScale = ContentScale.Fit,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(200.dp)
                                    .clip(RoundedCornerShape(12.dp))
                                    // ----- 2. AÑADIMOS EL CLICKABLE PARA ABRIR EL DIÁLOGO -----
                                    .clickable {
                                        // it is the decoded Bitmap. It is stored before the flag
                                        // is raised, so the dialog condition finds both values
                                        // set.
                                        imageBitmapForDialog = it
                                        showImageDialog = true
                                    }
                            )
                            Spacer(modifier = Modifier.height(24.dp))
                        }
                    }

                    Text("Enunciado", style = MaterialTheme.typography.titleMedium, fontSize = scaledFont(18), fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
                    Spacer(modifier = Modifier.height(8.dp))
                    MathText(problem.enunciado, style = MaterialTheme.typography.bodyLarge, fontSize = scaledFont(16), color = MaterialTheme.colorScheme.onSurfaceVariant)

                    // Dividers with 24dp vertical padding separate the statement, details and
                    // solution sections.
                    Divider(modifier = Modifier.padding(vertical = 24.dp))

                    Text("Detalles", style = MaterialTheme.typography.titleMedium, fontSize = scaledFont(18), fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
                    Spacer(modifier = Modifier.height(16.dp))

                    // Course and topic labels arrive ready-made in the ui state, while the type
                    // label comes from the parsed enum, including the INPUT fallback.
                    InfoRow("Curso:", uiState.cursoLabel)
                    InfoRow("Tema:", uiState.temaLabel)
                    InfoRow("Tipo:", problemType.toLabel())

                    Divider(modifier = Modifier.padding(vertical = 24.dp))

                    Text("Solución", style = MaterialTheme.typography.titleMedium, fontSize = scaledFont(18), fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
                    Spacer(modifier = Modifier.height(16.dp))

                    // The parsed type picks the solution view. For IMAGE, only a notice is shown
                    // and no answer is rendered.
                    when (problemType) {
                        ProblemType.TEST -> TestSolutionView(problem.opciones, problem.solucionTest)
                        ProblemType.INPUT -> InputSolutionView(problem.solucionRespuesta)
                        ProblemType.IMAGE -> Text("La respuesta a este problema es una imagen.", style = MaterialTheme.typography.bodyMedium, fontSize = scaledFont(14), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    Spacer(modifier = Modifier.height(24.dp))
                }
            }
        }
    }

    // ----- 3. LLAMADA AL DIÁLOGO SI showImageDialog ES TRUE -----
    if (showImageDialog && imageBitmapForDialog != null) {
        // It is placed after the Scaffold, so the dialog is composed apart from the screen's
        // content. Dismissing it clears only the flag.
        FullscreenImageDialog(
            imageBitmap = imageBitmapForDialog!!.asImageBitmap(),
            onDismiss = { showImageDialog = false }
        )
    }
}

/**
 * Draws one label and value pair followed by its own bottom gap, so callers can stack rows without
 * adding spacing.
 */
@Composable
fun InfoRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth()) {
        // The fixed 80dp label width keeps the values of consecutive rows aligned in one column.
        Text(text = label, style = MaterialTheme.typography.bodyMedium, fontSize = scaledFont(16), fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface, modifier = Modifier.width(80.dp))
        Text(text = value, style = MaterialTheme.typography.bodyMedium, fontSize = scaledFont(16), color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    // The spacer sits outside the Row, so every InfoRow adds 8dp below itself.
    Spacer(modifier = Modifier.height(8.dp))
}

/**
 * Lists every option and highlights the one whose position matches correctIndex.
 */
@Composable
fun TestSolutionView(options: List<String>, correctIndex: Int) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Options are compared by zero-based index. For options a, b and c with correctIndex 1,
        // only b gets the check icon, primary colour and bold text. An index outside 0 until size
        // highlights none, and an empty list draws nothing.
        options.forEachIndexed { index, option ->
            val isCorrect = index == correctIndex
            // The same colour tints both the icon and the text, so the correct row reads as one
            // unit.
            val textColor = if (isCorrect) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                // The content description changes with correctness, so screen readers announce
                // which option is right.
                Icon(
                    imageVector = if (isCorrect) Icons.Default.CheckCircle else Icons.Default.RadioButtonUnchecked,
                    contentDescription = if (isCorrect) "Correcta" else "Incorrecta",
                    modifier = Modifier.size(20.dp),
                    tint = textColor
                )
                Spacer(modifier = Modifier.width(12.dp))
                MathText(option, color = textColor, fontWeight = if (isCorrect) FontWeight.Bold else FontWeight.Normal, fontSize = scaledFont(16))
            }
        }
    }
}

@Composable
fun InputSolutionView(solution: String) {
    // Shows the stored answer in a field that cannot change. Its value is always solution, the
    // change callback ignores input, and the field is both disabled and read-only, so it accepts
    // no typing.
    OutlinedTextField(
        value = solution,
        onValueChange = {}, // No se puede editar
        modifier = Modifier.fillMaxWidth(),
        enabled = false,
        readOnly = true,
        label = { Text("Respuesta Correcta") },
        textStyle = MaterialTheme.typography.bodyLarge.copy(fontSize = scaledFont(16)),
    )
}
