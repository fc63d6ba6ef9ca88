/*
 * Builds a screen with two large buttons over a full-screen background picked by the system
 * dark-theme setting. Each button sends the app to a different navigation route. A help action in
 * the top bar flips a remembered flag that composes TutorialPopup over the buttons. The popup
 * steps through nine formatted text pages with Back and Next buttons. It ends, from the close icon
 * or from Next on the last page, by hiding itself with an exit animation and then calling onClose,
 * which lets the screen clear the flag and drop the popup from composition.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color.Companion.White
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.obberex.mathapp.R
import com.obberex.mathapp.ui.components.LogaritmusTopBar
import com.obberex.mathapp.utils.scaledFont
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun ScapeScreen(navController: NavHostController) {
    // Holds whether the tutorial overlay is composed; it is written from the top-bar action and
    // from TutorialPopup's onClose. It uses remember, not rememberSaveable, so it resets to false
    // when the composition is recreated, for example on a configuration change.
    val showTutorial = remember { mutableStateOf(false) }
    // Read during composition, so a change of system theme recomposes the screen and swaps the
    // background drawable below.
    val isDark = isSystemInDarkTheme()

    Scaffold(
        topBar = {
            LogaritmusTopBar(actions = {
                IconButton(onClick = { showTutorial.value = true }) {
                    // A text glyph serves as the help icon here. Tapping it only sets the flag;
                    // the popup itself is composed further down in this screen's content.
                    Text("❓\uFE0F", fontSize = scaledFont(20))
                }
            })
        },
        contentWindowInsets = WindowInsets(0.dp),
    ) { paddingValues ->
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // This image sits in the unpadded outer Box, so it fills the whole content area,
            // including the part behind the top bar; Crop keeps the aspect ratio and cuts off any
            // overflow.
            Image(
                painter = painterResource(id = if (isDark) R.drawable.fondooscuro else R.drawable.fondoclaro),
                contentDescription = "Background",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // Only this inner Box applies paddingValues, so the buttons and the popup stay clear
            // of the top bar while the image stays full size.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
                contentAlignment = Alignment.TopStart
            ) {
                // Align.Center on the Column overrides the Box's TopStart content alignment for
                // the buttons only.
                Column(
                    modifier = Modifier.align(Alignment.Center),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Botón de dificultad normal
                    Button(
                        onClick = { navController.navigate("newGame") },
                        modifier = Modifier
                            .width(280.dp)
                            .height(80.dp),
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
                    ) {
                        // The two buttons differ only in label and route. Each route string must
                        // match a destination registered with this NavHostController, or navigate
                        // throws.
                        Text("Dificultad normal", fontSize = scaledFont(18), color = White, fontWeight = FontWeight.Bold)
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                    // Botón de dificultad alta
                    Button(
                        onClick = { navController.navigate("dailyChallenge") },
                        modifier = Modifier
                            .width(280.dp)
                            .height(80.dp),
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
                    ) {
                        Text(
                            "Dificultad alta",
                            fontSize = scaledFont(18),
                            color = White,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                // Tutorial popup
                if (showTutorial.value) {
                    // The popup is composed after the Column, so it draws above the buttons. Its
                    // step and visible state live inside it, so each reopening starts again at
                    // page 1 and fully visible.
                    TutorialPopup(onClose = { showTutorial.value = false })
                }
            }
        }
    }
}

@Composable
fun TutorialPopup(onClose: () -> Unit) {
    // The page counter is 1-based and kept within 1..totalSteps by the Back and Next buttons.
    // Pages are read at index step - 1.
    var step by remember { mutableStateOf(1) }
    // Drives AnimatedVisibility. Setting it to false starts the 200 ms exit animation; nothing
    // sets it back to true while this popup stays composed.
    var visible by remember { mutableStateOf(true) }
    // Coroutines from this scope are cancelled when TutorialPopup leaves composition, which
    // happens right after onClose lets the caller clear its flag.
    val scope = rememberCoroutineScope()

    // There are nine pages in display order, with bold SpanStyle runs inside plain text. Page n of
    // the counter shows entry n - 1.
    val tutorialTexts = listOf(
        buildAnnotatedString {
            append("¡Bienvenido, Joven Aspirante! Estás a punto de embarcarte en el ")
            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("Logaritmus Challenge") }
            append(", una misión épica para dominar los contenidos matemáticos clave de tu curso. Prepárate para enfrentarte a la verdad en dos ")
            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("Modos de Dificultad") }
            append(" únicos.")
        },
        buildAnnotatedString {
            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("Preparación de la Misión:") }
            append(" Antes de empezar la batalla, selecciona tu ")
            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("Campo de Batalla") }
            append(" (el curso) y los ")
            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("Dominios de Conocimiento") }
            append(" (los temas) que deseas conquistar. Tu aventura constará de 15 pruebas decisivas.")
        },
        buildAnnotatedString {
            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("Elige tu Estilo de Batalla:") }
            append(" Deberás escoger entre dos caminos: ")
            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("Modo Supervivencia (3 Vidas)") }
            append(" o ")
            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("Modo Entrenamiento (Repaso)") }
            append(", sin presión.")
        },
        buildAnnotatedString {
            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("Desafío del Destino (Modo Caos):") }
            append(" ¿Te atreves a enfrentar lo imposible? 15 preguntas al azar de ")
            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("todos") }
            append(" los temas pondrán a prueba si eres digno del título de Gran Maestro.")
        },
        buildAnnotatedString {
            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("El Mapa del Laberinto:") }
            append(" Una vez dentro, verás el ")
            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("Mapa del Laberinto") }
            append(", con 15 Cámaras Secretas. Cada cámara esconde un problema matemático. ¡Tu objetivo es atravesarlas todas y escapar con la victoria!")
        },
        buildAnnotatedString {
            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("El Medidor de Vitalidad:") }
            append(" Si elegiste el Modo Supervivencia, vigila tus ")
            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("3 Corazones") }
            append(". Por cada respuesta incorrecta, perderás una vida. ¡Llegar a cero significa la derrota!")
        },
        buildAnnotatedString {
            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("Leyenda del Mapa:") }
            append(" Las Cámaras tienen códigos de color: ")
            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("Rojo") }
            append(" (Fallida), ")
            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("Verde") }
            append(" (Conquistada), ")
            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("Azul") }
            append(" (Actual) y ")
            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("Gris") }
            append(" (Bloqueada). ¡Progresa hasta el final!")
        },
        buildAnnotatedString {
            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("El Final de la Odisea:") }
            append(" La aventura concluye cuando hayas ")
            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("conquistado las 15 Cámaras") }
            append(" y te alces victorioso, o cuando el Medidor de Vitalidad (tus vidas) llegue a cero.")
        },
        buildAnnotatedString {
            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("¡Que los Algoritmos te Guíen!") }
            append(" ¡Mucha suerte en tu misión de poner a prueba y expandir tus conocimientos!")
        },
    )
    // This must equal the number of entries in tutorialTexts. A larger value makes the last pages
    // throw an index error at step - 1, and a smaller one leaves trailing pages unreachable.
    val totalSteps = 9

    // Enter takes 300 ms and exit 200 ms, each combining a fade with a scale to or from 85%. The
    // 200 ms delays in the close handlers match this exit duration.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(tween(300)) +
                scaleIn(initialScale = 0.85f, animationSpec = tween(300)),
        exit = fadeOut(tween(200)) +
               scaleOut(targetScale = 0.85f, animationSpec = tween(200)),
    ) {
        // A full-size translucent layer, onBackground at 30% alpha, dims the screen behind the
        // card.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.onBackground.copy(alpha = 0.3f))
        ) {
            // Modifier order matters here. The first padding acts as an outer margin, then the
            // shape is clipped and filled, and the second padding spaces the content inside the
            // filled card.
            Box(
                contentAlignment = Alignment.TopStart,
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(32.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .padding(24.dp)
            ) {
                // Children are centred horizontally, with 16 dp between each. The close box
                // overrides this with Alignment.End.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Botón X para cerrar
                    Box(
                        contentAlignment = Alignment.Center,
                        modifier = Modifier
                            .align(Alignment.End)
                            .size(28.dp)
                            .clickable {
                                // Same close order as the last-step Next button: set visible
                                // false, then call onClose once the exit animation has played.
                                visible = false
                                // If onClose ran without the delay, the caller would remove the
                                // popup at once and the exit animation would never be seen.
                                scope.launch { delay(200); onClose() }
                            }
                    ) {
                        // The click area is the 28 dp Box around this icon, not the icon itself.
                        Icon(
                            Icons.Default.Close,
                            contentDescription = "Cerrar tutorial",
                            tint = MaterialTheme.colorScheme.onSurface
                        )
                    }
                    // Icono central
                    Icon(
                        Icons.Default.HelpOutline,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier.size(32.dp)
                    )
                    // Título
                    Text(
                        "El Desafío Logaritmus",
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Bold,
                        fontSize = scaledFont(20)
                    )
                    // Texto paso a paso (con negritas)
                    Text(
                        text = tutorialTexts[step - 1],
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = scaledFont(14),
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 8.dp)
                    )
                    // Indicador de paso
                    Text(
                        "Paso $step de $totalSteps",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = scaledFont(12)
                    )
                    // Botones de navegación
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Back is not shown on page 1, so step never drops below 1.
                        if (step > 1) {
                            TextButton(onClick = { step -= 1 }) {
                                Text("◀ Anterior", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = scaledFont(12))
                            }
                        } else {
                            // With SpaceBetween, a lone Next button would sit at the start of the
                            // row. This 90 dp placeholder keeps it on the right on page 1.
                            Spacer(Modifier.width(90.dp))
                        }

                        // Next advances only while step < totalSteps, so step tops out at 9. A tap
                        // on page 9 closes the popup instead.
                        TextButton(onClick = {
                            if (step < totalSteps) {
                                step += 1
                            } else {
                                // On the last step, Next closes instead of advancing. It hides the
                                // popup first, then calls onClose from a coroutine after the
                                // 200 ms exit animation. The caller removes TutorialPopup from
                                // composition when onClose runs.
                                visible = false
                                scope.launch { delay(200); onClose() }
                            }
                        }) {
                            // The label follows the same boundary: on steps 1 to 8 it reads
                            // Siguiente, and on step 9, which equals totalSteps, it reads Empezar,
                            // because that tap closes the popup.
                            Text(
                                if (step == totalSteps) "Empezar ▶" else "Siguiente ▶",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = scaledFont(12)
                            )
                        }
                    }
                }
            }
        }
    }

}
