/*
 * Shows one problem whose answer the user types as free text, driven by the UI state of
 * ProblemScreenViewModel. The screen picks one of three views in fixed priority: a spinner while
 * loading, an error message, or the problem card with the input field. The single action button
 * works in two steps. Before the answer is checked it calls checkAnswer. After that it calls
 * goToNextProblem, whose callback writes the result into the previous back-stack entry and pops
 * back to it.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.LocalTextStyle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.obberex.mathapp.navigation.SCAPE_ROOM_IS_CORRECT_KEY
import com.obberex.mathapp.navigation.SCAPE_ROOM_RESULT_KEY
import com.obberex.mathapp.ui.viewmodel.AppViewModelProvider
import com.obberex.mathapp.ui.viewmodel.ProblemScreenViewModel
import com.obberex.mathapp.utils.scaledFont
import com.obberex.mathapp.utils.MusicManager

/**
 * When no model is passed, one is obtained through viewModel() with the app's factory. It is then
 * scoped to the current ViewModelStoreOwner, so recompositions reuse the same instance.
 */
@Composable
fun InputProblemScreen(
    navController: NavController,
    model: ProblemScreenViewModel = viewModel(factory = AppViewModelProvider.Factory)
) {
    // Each new state emission recomposes the screen, and every branch below reads from this
    // snapshot rather than querying the model.
    val uiState by model.uiState.collectAsState()
    // The problem can be null, so the title falls back to "Ejercicio" and the problem content is
    // drawn only in the non-null branch.
    val problem = uiState.problem
    val scrollState = rememberScrollState()
    // The audio flag comes from MusicManager rather than the view model. The icon below reflects
    // it, and toggleMusic flips it.
    val isAudioEnabled by MusicManager.isMusicEnabled.collectAsState()

    // Used in two places: the tap-outside handler and the button click. Both clear focus so the
    // keyboard closes before feedback or navigation.
    val focusManager = LocalFocusManager.current

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = {
                    Text(
                        text = problem?.tema ?: "Ejercicio",
                        // Usamos el tamaño del manager
                        fontSize = scaledFont(22),
                        fontWeight = FontWeight.Bold
                    )
                },
                actions = {
                    IconButton(onClick = { MusicManager.toggleMusic() }) {
                        // The icon shows VolumeUp while audio is enabled and VolumeOff otherwise.
                        // The content description stays "Audio" in both states.
                        Icon(
                            imageVector = if (isAudioEnabled) Icons.Default.VolumeUp else Icons.Default.VolumeOff,
                            contentDescription = "Audio"
                        )
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface
                )
            )
        }
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .imePadding()
                // Tocar fuera del campo de texto quita el foco
                .pointerInput(Unit) { detectTapGestures(onTap = { focusManager.clearFocus() }) },
            contentAlignment = Alignment.Center
        ) {
            // Loading takes precedence over an error, and an error over the problem. If the screen
            // is not loading, has no error and the problem is null, the Box stays empty.
            if (uiState.isLoading) {
                CircularProgressIndicator()
            } else if (uiState.error != null) {
                // The raw error value is interpolated into the message, so whatever the state
                // holds is shown to the user as is.
                Text(
                    "Error: ${uiState.error}",
                    modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.error,
                    // Usamos el tamaño del manager
                    fontSize = scaledFont(16)
                )
            } else if (problem != null) {
                // Vertical scrolling, together with imePadding on the parent, keeps the card,
                // field and button reachable when the keyboard takes up screen space.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(scrollState)
                        .padding(horizontal = 24.dp, vertical = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // CARTA DEL PROBLEMA
                    ElevatedCard(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.elevatedCardColors(
                            containerColor = MaterialTheme.colorScheme.surfaceContainerLow
                        ),
                        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                    ) {
                        Column(
                            modifier = Modifier.padding(24.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // The topic label uses a fixed 12.sp size, unlike the other texts
                            // here, which go through scaledFont.
                            Text(
                                text = problem.tema.uppercase(),
                                fontWeight = FontWeight.Bold,
                                color = MaterialTheme.colorScheme.secondary,
                                fontSize = 12.sp,
                                modifier = Modifier.align(Alignment.Start)
                            )
                            // The statement text below turns each literal two-character
                            // backslash-n into a real line break. For example, stored text
                            // "Calcula:\n2+2" with a literal backslash renders on two lines.
                            Spacer(modifier = Modifier.height(12.dp))

                            //SCALED FONT APPLY
                            Text(
                                text = problem.enunciado.replace("\\n", "\n"),
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.bodyLarge,
                                lineHeight = 26.sp,
                                fontSize = scaledFont(18),
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                    }

                    // INPUT Y FEEDBACK
                    Column(
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The field mirrors the state's userTextAnswer and sends every keystroke
                        // to onTextAnswerChange. It is disabled once the answer is checked, so the
                        // evaluated answer cannot be edited.
                        OutlinedTextField(
                            value = uiState.userTextAnswer,
                            onValueChange = { model.onTextAnswerChange(it) },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !uiState.isAnswerChecked,
                            textStyle = LocalTextStyle.current.copy(
                                fontSize = scaledFont(18)
                            ),
                            label = { Text("Tu respuesta aquí...") },
                            placeholder = { Text("Escribe solo el número") },
                            singleLine = true,
                            shape = MaterialTheme.shapes.medium
                        )

                        // Feedback appears only after checking, so before the first validation the
                        // field and button have nothing between them.
                        if (uiState.isAnswerChecked) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // isCorrect is compared with == true, so a null value gets the
                                // same icon, colour and text as a wrong answer.
                                val icon = if (uiState.isCorrect == true) Icons.Default.CheckCircle else Icons.Default.Close
                                val color = if (uiState.isCorrect == true) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
                                // On a wrong answer the expected answer is shown from
                                // problem.solucionRespuesta, the same problem object drawn in the
                                // card.
                                val text = if (uiState.isCorrect == true) "¡Correcto!" else "Incorrecto. La solución correcta era: ${problem.solucionRespuesta}"
                                Icon(imageVector = icon, contentDescription = null, tint = color)
                                Spacer(modifier = Modifier.width(8.dp))
                                Text(
                                    text = text,
                                    color = color,
                                    fontSize = scaledFont(18),
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }

                    //BOTÓN DE ACCIÓN
                    Button(
                        onClick = {
                            focusManager.clearFocus()
                            if (!uiState.isAnswerChecked) {
                                // This is the first press. The button is enabled here only if the
                                // typed answer is not blank, so input like "   " keeps it
                                // disabled.
                                model.checkAnswer()
                            } else {
                                // This is the second press. It does not navigate directly;
                                // navigation happens inside the callback goToNextProblem invokes,
                                // which receives a nullable problem id and the correctness result.
                                model.goToNextProblem { problemId, isCorrect ->
                                    val previousEntry = navController.previousBackStackEntry
                                    // The id is written only when both it and a previous entry
                                    // exist. Otherwise the previous screen keeps any value it
                                    // already held under that key.
                                    if (problemId != null && previousEntry != null) {
                                        previousEntry.savedStateHandle[SCAPE_ROOM_RESULT_KEY] = problemId
                                    }
                                    // Correctness is written whenever a previous entry exists,
                                    // even when problemId was null. The receiving screen can
                                    // therefore get a result flag without a new id.
                                    previousEntry?.savedStateHandle?.set(SCAPE_ROOM_IS_CORRECT_KEY, isCorrect)
                                    // Popping happens after both writes, so the previous screen
                                    // finds the values in its savedStateHandle when it becomes
                                    // active again.
                                    navController.popBackStack()
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth().height(56.dp),
                        shape = MaterialTheme.shapes.large,
                        enabled = uiState.isAnswerChecked || uiState.userTextAnswer.isNotBlank()
                    ) {
                        // The label follows the two-step flow. Before checking it reads "Validar
                        // Respuesta". After a correct answer it reads "Completar Reto". After a
                        // wrong or null result it reads "Volver al Mapa", though both post-check
                        // labels run the same goToNextProblem path.
                        Text(
                            text = when {
                                !uiState.isAnswerChecked -> "Validar Respuesta"
                                uiState.isCorrect == true -> "Completar Reto"
                                else -> "Volver al Mapa"
                            },
                            fontSize = scaledFont(18),
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}
