/*
 * Renders one quiz question with a time bar, an optional Base64 image, the statement and a
 * single-line answer field, and passes the typed answer up through onAnswer. The caller owns
 * progress, time and isEnabled. This composable keeps only local UI state: the draft answer and
 * whether the tapped image is open fullscreen. The image string is decoded once per distinct
 * value. Tapping the picture stores its bitmap and opens a dialog composed after the main column.
 * Submitting needs both a non-blank answer and isEnabled.
 */
package com.obberex.mathapp.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberex.mathapp.data.model.TestProblemModel
import com.obberex.mathapp.utils.MathText
import com.obberex.mathapp.utils.scaledFont

/**
 * progress is read as a 0..1 fraction for the bar and for the warning threshold. time is printed
 * unchanged with an "s" suffix, so 12 shows as "12s".
 */
@Composable
fun ProblemScreen(
    problem: TestProblemModel,
    isEnabled: Boolean = true,
    progress: Float,
    time: Long,
    onAnswer: (String) -> Unit
) {

    // Draft text that survives recompositions. It is sent raw and untrimmed to onAnswer, and only
    // the close icon clears it.
    var userAnswer by remember { mutableStateOf("") }

    val isDark = isSystemInDarkTheme()

    //para ver una imagen a pantalla completa
    var showFullscreen by remember { mutableStateOf(false) }
    // Holds the bitmap to enlarge. Dismissing the dialog hides it but leaves this value set, so
    // showFullscreen alone decides whether the dialog is visible.
    var fullscreenBitmap by remember { mutableStateOf<Bitmap?>(null) }

    // Obtenemos el controlador para manejar la disciplina del foco
    val focusManager = LocalFocusManager.current

    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp)
            // 1. Capturamos un "Tap" o "Click" en cualquier parte del fondo de la pantalla
            .pointerInput(Unit) {
                // pointerInput keyed on Unit installs this tap detector once and keeps it across
                // recompositions. A tap on empty background then takes focus away from the answer
                // field.
                detectTapGestures(onTap = {
                    // 2. Le ordenamos al sistema que apague la opción seleccionada (el foco)
                    focusManager.clearFocus()
                })
            }
            .imePadding(), // Este modificador sube la UI automáticamente si el teclado tapa el botón
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    )
     {
        Row(Modifier
            .fillMaxWidth()
            .padding(bottom = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Below 0.3, for example progress 0.25, both the bar and the time text turn red. At
            // 0.3 and above they use theme colors.
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier
                    .weight(1F)
                    .height(12.dp)
                    .clip(RoundedCornerShape(50)),
                color = if (progress < 0.3f)
                        Color.Red else MaterialTheme.colorScheme.primary
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = "${time}s",
                color = if (progress < 0.3f)
                    Color.Red else MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold
            )
        }


        // --- RENDERIZAR LA IMAGEN  ---
        if (problem.imagenDescriptiva.isNotBlank()) {
            // Keyed on the string, so decoding runs only when the image changes, not on every
            // recomposition or timer tick.
            val imgBitmap = remember(problem.imagenDescriptiva) {
                try {
                    val decodedString = Base64.decode(problem.imagenDescriptiva, Base64.DEFAULT)
                    // decodeByteArray returns null when the bytes are not a supported image, and
                    // invalid Base64 throws into the catch. Both failures end as null.
                    BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }

            // When decoding gave null, neither the image nor its trailing spacer is drawn, so the
            // layout closes up.
            imgBitmap?.let { bitmap ->
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = "Imagen Descriptiva",
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(200.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .clickable {
                            // The bitmap is stored before the flag is set, because the dialog
                            // condition below needs both.
                            fullscreenBitmap = bitmap
                            showFullscreen = true
                        },
                    contentScale = ContentScale.Fit
                )
                Spacer(Modifier.height(24.dp))
            }

        }
        // The text color follows the system dark-theme setting rather than the Material color
        // scheme.
        MathText(
            text = problem.enunciado,
            modifier = Modifier
                .padding(bottom = 24.dp)
                .fillMaxWidth(),
            color = if (isDark) Color.White else Color.Black,
            fontSize = scaledFont(18),
            lineHeight = 22.sp,
            textAlign = TextAlign.Center
        )

        OutlinedTextField(
            value = userAnswer,
            onValueChange = { userAnswer = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = isEnabled,
            label = { Text("Tu respuesta:", fontFamily = LocalAppFontFamily.current) },
            //este icono sirve para borrar
            trailingIcon = {
                if (userAnswer.isNotEmpty() && isEnabled) {
                    // The clear icon appears only while there is text and input is enabled.
                    IconButton(onClick = { userAnswer = "" }) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "Borrar respuesta"
                        )
                    }
                }
            },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
            singleLine = true
        )

        Spacer(Modifier.height(30.dp))
        // Beyond the button's enabled flag, the click checks isEnabled again. It silently ignores
        // answers that are empty or only whitespace.
        Button(
            onClick = {
                if (userAnswer.isNotBlank() && isEnabled) onAnswer(userAnswer)
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            enabled = isEnabled
        ) {
            Text("Siguiente Pregunta", fontFamily = LocalAppFontFamily.current)
        }
    }

    //esto es para ver una imagen a pantalla completa
    if (showFullscreen && fullscreenBitmap != null) {
        // Composed after the Column whenever the flag and the bitmap are both set. The null check
        // in the condition is what makes the !! hold.
        FullscreenImageDialog(
            imageBitmap = fullscreenBitmap!!.asImageBitmap(),
            onDismiss = { showFullscreen = false }
        )
    }
}
