/*
 * Renders one multiple-choice quiz question as a column: a time bar with the remaining seconds, an
 * optional Base64-decoded illustration, the statement, one colored button per option and, after
 * answering, a continue button. The caller owns all quiz state, passing in progress, seconds,
 * answered, selectedAnswer and correctAnswer and receiving the chosen option through onAnswer and
 * the request to advance through onNext. Only the fullscreen-image flag and bitmap are kept
 * locally; tapping the image sets them, and the dialog's dismiss callback clears the flag.
 */
package com.obberex.mathapp.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberex.mathapp.data.model.TestProblemModel
import com.obberex.mathapp.utils.MathText
import com.obberex.mathapp.utils.scaledFont

/**
 * Options are matched to selectedAnswer and correctAnswer by plain string equality, so the caller
 * must pass exactly the option text.
 */
@Composable
fun QuizScreen(
    problem: TestProblemModel,
    enabled: Boolean = true,
    answered: Boolean = false,
    selectedAnswer: String = "",
    correctAnswer: String = "",
    onAnswer: (String) -> Unit,
    onNext: () -> Unit,
    progress: Float,
    seconds: Long
) {
    val isDark = isSystemInDarkTheme()
    // Remembered across recompositions, so the fullscreen dialog survives each timer tick; the
    // bitmap is stored separately so the dialog shows the image that was tapped.
    var showFullscreen by remember { mutableStateOf(false) }
    var fullscreenBitmap by remember { mutableStateOf<Bitmap?>(null) }

    val correctColor = Color(0xFF4CAF50)
    val wrongColor = Color(0xFFD50000)
    // Colors are taken by option index: the first option gets the first color, and so on; a fifth
    // or later option falls back to the theme's primary color.
    val buttonColors = listOf(
        Color(0xFFE21B3C), // rojo
        Color(0xFF1368CE), // azul
        Color(0xFFD89E00), // amarillo
        Color(0xFF26890C)  // verde
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // --- PROGRESO ---
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Below 0.3 the bar and the seconds text both turn red; for example 0.25 is red, while
            // exactly 0.3 keeps the normal colors.
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier
                    .weight(1f)
                    .height(12.dp)
                    .clip(RoundedCornerShape(50)),
                color = if (progress < 0.3f) Color.Red else MaterialTheme.colorScheme.primary,
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "${seconds}s",
                color = if (progress < 0.3f) Color.Red else MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold
            )
        }

        // --- Imagen descriptiva ---
        if (problem.imagenDescriptiva.isNotBlank()) {
            // Keyed on the Base64 string, so decoding runs only when the image changes and not on
            // every recomposition caused by the timer. Invalid Base64 throws and yields null;
            // undecodable bytes make decodeByteArray return null.
            val bitmap = remember(problem.imagenDescriptiva) {
                try {
                    val bytes = Base64.decode(problem.imagenDescriptiva, Base64.DEFAULT)
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }
            // A null bitmap skips both the image and its spacer, so a broken image leaves no gap.
            bitmap?.let { bmp ->
                Image(
                    bitmap = bmp.asImageBitmap(),
                    contentDescription = "Imagen Descriptiva",
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(200.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .clickable { fullscreenBitmap = bmp; showFullscreen = true },
                    contentScale = ContentScale.Fit
                )
                Spacer(Modifier.height(24.dp))
            }
        }

        // --- Enunciado ---
        MathText(
            text = problem.enunciado,
            modifier = Modifier
                .padding(bottom = 24.dp)
                .fillMaxWidth(),
            color = if (isDark) Color.White else Color.Black,
            fontSize = scaledFont(18),
            textAlign = TextAlign.Center,
            lineHeight = 22.sp
        )

        // --- Botones de opciones ---
        problem.opciones.forEachIndexed { index, opcion ->
            val baseColor = buttonColors.getOrElse(index) { MaterialTheme.colorScheme.primary }

            // The correct option is checked first, so a right pick shows green rather than red.
            // Example: options A, B, C with correct B and selected C gives B green, C red and A
            // dimmed to 30% alpha. Before answering, only the selected option is dimmed, to 80%
            // alpha.
            val buttonColor = when {
                answered -> when {
                    opcion == correctAnswer -> correctColor
                    opcion == selectedAnswer -> wrongColor
                    else -> baseColor.copy(alpha = 0.3f) // atenuado
                }

                opcion == selectedAnswer -> baseColor.copy(alpha = 0.8f)
                else -> baseColor
            }

            // The disabled colors repeat buttonColor, so the green and red result colors stay
            // visible once answering disables the buttons. onClick checks enabled and answered
            // again, as the enabled flag does.
            Button(
                onClick = { if (enabled && !answered) onAnswer(opcion) },
                modifier = Modifier
                    .fillMaxWidth(0.9f)
                    .height(65.dp)
                    .padding(vertical = 6.dp),
                enabled = enabled && !answered,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = buttonColor,
                    contentColor = Color.White,
                    disabledContainerColor = buttonColor,
                    disabledContentColor = Color.White
                ),
                elevation = ButtonDefaults.buttonElevation(
                    defaultElevation = 4.dp,
                    pressedElevation = 2.dp
                )
            ) {
                // MathText is used here, as for the statement, so options containing formulas
                // render the same way.
                MathText(
                    text = opcion,
                    fontSize = scaledFont(18),
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }
        }

        // --- Botón "Continuar" ---
        if (answered) {
            Spacer(Modifier.height(24.dp))
            // Shown only after an answer, and it calls onNext without further checks, so the
            // caller decides what advancing means.
            Button(
                onClick = onNext,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary
                )
            ) {
                Text("Continuar", fontSize = scaledFont(20), fontWeight = FontWeight.Bold)
            }
        }
    }

    // --- Pantalla completa ---
    if (showFullscreen && fullscreenBitmap != null) {
        // The non-null assertion relies on the null check in the same condition. Dismissing clears
        // only the flag; the bitmap stays held until the next tap replaces it.
        FullscreenImageDialog(fullscreenBitmap!!.asImageBitmap()) {
            showFullscreen = false
        }
    }
}
