/*
 * Draws the screen shown while a test session runs, choosing one of several views from the
 * TestViewModel's uiState: a loading or error box, the teacher's live monitor, a
 * finished-and-waiting view, a transition spinner, or the question scaffold for a student. State
 * flows one way: uiState is collected as Compose state, each recomposition picks one branch in a
 * fixed priority order, and user actions go back only through view-model calls such as
 * moveToNextProblem and cancelGame. Leaving the screen is driven by two flags in uiState that
 * LaunchedEffects watch, while the system back gesture is captured and only shows a locked dialog.
 * The feedback, cancel-confirmation and back-warning dialogs are layered over whichever branch is
 * drawn.
 */
package com.obberex.mathapp.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.obberex.mathapp.data.model.Participant
import com.obberex.mathapp.ui.theme.RojoSecundario
import com.obberex.mathapp.ui.viewmodel.AppViewModelProvider
import com.obberex.mathapp.ui.viewmodel.TestViewModel
import com.obberex.mathapp.utils.MathText
import com.obberex.mathapp.utils.scaledFont

/**
 * Recomposes each time the view model emits a new uiState. The view model defaults to one built by
 * AppViewModelProvider.Factory, so callers normally pass only the NavController.
 */
@Composable
fun TestExecutionScreen(
    navController: NavController,
    testViewModel: TestViewModel = viewModel(factory = AppViewModelProvider.Factory),
) {
    val uiState by testViewModel.uiState.collectAsState()
    // Held with remember, not rememberSaveable, so if the activity is recreated the back warning
    // starts hidden again.
    var showLockedDialog by remember { mutableStateOf(false) }

    // Interceptar el botón de atrás (Gestos)
    BackHandler(enabled = true) {
        // Takes every back press while this screen is composed, so system back never pops the
        // route. The only ways out are the two navigation effects below.
        showLockedDialog = true
    }

    // Diálogo si intentan salir a lo loco
    if (showLockedDialog) {
        // Dismissing and ACEPTAR both just hide the dialog. Nothing is sent to the view model.
        AlertDialog(
            onDismissRequest = { showLockedDialog = false },
            confirmButton = { TextButton(onClick = { showLockedDialog = false }) { Text("ACEPTAR") } },
            icon = { Icon(Icons.Filled.Lock, contentDescription = null) },
            title = { Text("Test en curso") },
            text = { Text("No puedes salir mientras el test está en curso.") },
        )
    }

    // Keyed on the flag, so the block runs on first composition and again each time the flag
    // changes, and the inner check skips the false case. Popping up to the lobby route pattern
    // with inclusive removes the lobby and everything above it before the ranking route is pushed.
    LaunchedEffect(uiState.navigateToRanking) {
        if (uiState.navigateToRanking) {
            navController.navigate("ranking/${uiState.sessionId}") {
                popUpTo("lobby?code={code}") { inclusive = true }
            }
        }
    }
    // CANCELACIÓN (Redirigir al home si el profe cancela)
    LaunchedEffect(uiState.navigateToHome) {
        if (uiState.navigateToHome) {
            try {
                // Stores the cancel message in the saved state of the test entry before popping
                // back to it, so that screen can read the message once it is current again.
                // getBackStackEntry throws when no test entry is on the back stack, which sends
                // control to the catch.
                navController.getBackStackEntry("test").savedStateHandle.set("home_snackbar_message", "La sesión ha sido cancelada.")
                navController.popBackStack("test", inclusive = false)
            } catch (e: Exception) {
                // Fallback when the test entry cannot be found: it navigates to test with
                // popUpTo(0), and on this path no snackbar message is stored.
                navController.navigate("test") { popUpTo(0) }
            }
        }
    }

    // --- TRIGGER DEL FEEDBACK VISUAL ---
    val currentProb = uiState.problems.getOrNull(uiState.currentProblemIndex)
    // A null current problem gives false, because a null tipo never equals TEST.
    val isTestMode = currentProb?.tipo == "TEST"

    // Solo mostramos el feedback general si NO es modo Test.
    // En modo Test, el feedback se integra dentro de los botones.
    if (uiState.showFeedback && !isTestMode) {
        // Emitted before the branch chain below, so it overlays whichever branch is drawn.
        // Continuar is its only action, and it calls moveToNextProblem.
        FeedbackDialog(
            isCorrect = uiState.lastAnswerCorrect,
            timeExpired = uiState.isTimeExpired,
            correctAnswer = uiState.correctAnswerText,
            onNext = { testViewModel.moveToNextProblem() }
        )
    }

    // Branches are checked in this order, so loading hides an error. A host always sees the
    // monitor, even when the problem list is empty or a flag such as isWaitingForOthers is set.
    if (uiState.isLoading) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
    } else if (uiState.error != null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("Error: ${uiState.error}", color = MaterialTheme.colorScheme.error, fontSize = scaledFont(16)) }
    } else if (uiState.isHost) {
        // --- MONITOR DEL PROFE (Pasamos la lista completa) ---
        TeacherMonitorView(
            finished = uiState.participants.count { it.finished },
            total = uiState.participants.size,
            problems = uiState.problems.size,
            isGroupMode = uiState.isGroupMode,
            onFinishGame = { testViewModel.finishGameForEveryone() },
            onCancelGame = { testViewModel.cancelGame() }, // Redirigido al cancelGame
            participants = uiState.participants
        )
    } else if (uiState.isWaitingForOthers) {
        // Shown once this user's own answers are done. isTransitioning is only checked when this
        // flag is false.
        WaitingForResultsView()
    } else if (uiState.isTransitioning) {
        // Pantalla de carga durante la transición
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
        }
    } else if (uiState.problems.isNotEmpty() && currentProb != null) {
        // Share of questions reached, counting the current one. Index 2 of 5 problems gives 3 / 5
        // = 0.6, and the last question gives 1.0. The isNotEmpty check above keeps the divisor
        // above zero.
        val progress = (uiState.currentProblemIndex + 1).toFloat() / uiState.problems.size

        // --- LÓGICA DE RESTRICCIONES ---
        val isStandardGroupMode = uiState.isGroupMode && !uiState.amILeader
        // A group member who is not the leader can only watch: they get canAnswer false and the
        // spectator bar. Outside group mode, or as the leader, canAnswer is true.
        val canAnswer = !isStandardGroupMode

        // --- SCAFFOLD PRINCIPAL ---
        Scaffold(
            bottomBar = {
                // SOLO mostramos el cartel inferior si estamos en un grupo SIN ser lider
                if (isStandardGroupMode) {
                    // Placed as the scaffold's bottom bar, so the innerPadding passed below
                    // includes its height and the question content is not drawn under it.
                    SpectatorInfoBar(uiState.leaderName)
                }
            }
        ) { innerPadding ->
            TestExecutionScreenContent(
                innerPadding = innerPadding,
                progress = progress,
                currentProblem = currentProb,
                canAnswer = canAnswer,
                viewModel = testViewModel,
                uiState = rememberUpdatedState(uiState)
            )
        }
    } else {
        // Reached when no branch above matched. That includes a non-empty problem list where
        // currentProblemIndex falls outside it, which leaves currentProb null.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("Este test no tiene preguntas.", fontSize = scaledFont(16)) }
    }
}

/**
 * Picks the colour, icon and message from the two flags and hands them to FeedbackDialogContent. A
 * time-out wins the message over correctness: timeExpired true with isCorrect false gives ¡Tiempo
 * Acabado! with the Close icon and the correct-answer line. timeExpired true with isCorrect true
 * shows the same message with the CheckCircle icon and no answer line.
 */
@Composable
fun FeedbackDialog(isCorrect: Boolean, timeExpired: Boolean, correctAnswer: String, onNext: () -> Unit) {
    val color = if (isCorrect) Color(0xFF4CAF50) else RojoSecundario
    val icon = if (isCorrect) Icons.Filled.CheckCircle else Icons.Filled.Close
    val msg = if(timeExpired) "¡Tiempo Acabado!" else if (isCorrect) "¡Correcto!" else "¡Incorrecto!"

    // The empty dismiss lambda ignores back presses and taps outside the card, so the user must
    // press Continuar to go on.
    Dialog(onDismissRequest = {}) {
        Card(
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            modifier = Modifier.fillMaxWidth()
        ) {
            FeedbackDialogContent(
                icon = icon,
                color = color,
                msg = msg,
                isCorrect = isCorrect,
                correctAnswer = correctAnswer,
                onNext = onNext
            )
        }
    }
}

// Contenido de la tarjeta de FeedbackDialog: icono y mensaje del resultado, la respuesta correcta
// cuando se ha fallado, y el botón para seguir.
@Composable
fun FeedbackDialogContent(
    icon: ImageVector,
    color: Color,
    msg: String,
    isCorrect: Boolean,
    correctAnswer: String,
    onNext: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(64.dp))
        Spacer(modifier = Modifier.height(12.dp))
        Text(msg, color = color, fontSize = scaledFont(24), fontWeight = FontWeight.Bold)
        // The correct-answer sentence appears only after a wrong or timed-out-wrong answer, and
        // MathText draws it with the answer text inserted.
        if (!isCorrect) {
            Spacer(modifier = Modifier.height(8.dp))
            MathText(
                text = "La respuesta correcta era: $correctAnswer",
                fontSize = scaledFont(16),
                textAlign = TextAlign.Center
            )
        }
        Spacer(modifier = Modifier.height(24.dp))
        // The card never closes itself. It stays until the caller stops composing it, which here
        // depends on what onNext changes in the view model.
        Button(onClick = onNext, modifier = Modifier.fillMaxWidth()) {
            Text("Continuar", fontSize = scaledFont(18), fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Static bar telling a non-leader group member that they are only watching. leaderName is inserted
 * as given into the waiting sentence.
 */
@Composable
fun SpectatorInfoBar(leaderName: String) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.secondaryContainer, // Color diferente para distinguirlo
        tonalElevation = 8.dp
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Filled.Lock,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSecondaryContainer
            )
            Spacer(modifier = Modifier.width(12.dp))
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
            ) {
                Text(
                    text = "Modo Espectador",
                    color = MaterialTheme.colorScheme.onSecondaryContainer,
                    fontSize = scaledFont(16),
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "Esperando a que $leaderName responda...",
                    color = MaterialTheme.colorScheme.onSecondaryContainer,
                    fontSize = scaledFont(14)
                )
            }
        }
    }
}

/**
 * finished and total arrive already counted from the raw participant list, while the cards are
 * built from participants here. In group mode the ring therefore counts individual people, but the
 * list shows one card per group.
 */
@Composable
fun TeacherMonitorView(
    finished: Int,
    total: Int,
    problems: Int,
    isGroupMode: Boolean, // Flag de modo
    onFinishGame: () -> Unit,
    onCancelGame: () -> Unit, // Callback
    participants: List<Participant> // Lista completa
) {
    // --- ESTADO PARA EL MODAL DE CONFIRMACIÓN ---
    var showCancelDialog by remember { mutableStateOf(false) }

    // --- LÓGICA DE AGRUPACIÓN Y ORDENACIÓN ---
    // 1. Mapeamos y agrupamos según el modo
    val displayList = remember(participants, isGroupMode) {
        // Rebuilt only when participants or isGroupMode change. Group mode folds members into one
        // card per groupIndex: the card takes the highest score and the furthest question of its
        // members, and counts as finished once any member has finished. Members with scores 3 and
        // 5 and question indexes 4 and 2 give a card with score 5 and index 4. Cards are ordered
        // by score, highest first.
        if (isGroupMode) {
            // Agrupar Usuarios -> Grupos Virtuales
            participants.groupBy { it.groupIndex }
                .map { (groupIndex, members) ->
                    val groupName = "Grupo ${groupIndex + 1}"
                    DisplayParticipant(
                        name = groupName,
                        score = members.maxOfOrNull { it.score } ?: 0,
                        finished = members.any { it.finished },
                        currentQuestionIndex = members.maxOfOrNull { it.currentQuestionIndex } ?: 0,
                        groupLabel = null
                    )
                }.sortedByDescending { it.score }
        } else {
            // Lista Plana (Individual)
            participants.map {
                // Individual mode keeps one card per participant and adds a group label only when
                // groupIndex is 0 or more. Equal scores are ordered by name, so Ana 5, Luis 5 and
                // Eva 7 sort as Eva, Ana, Luis. A score of -1 sorts below any score of 0 or more.
                DisplayParticipant(
                    name = it.name,
                    score = it.score,
                    finished = it.finished,
                    currentQuestionIndex = it.currentQuestionIndex,
                    groupLabel = if (it.groupIndex >= 0) "Grupo ${it.groupIndex + 1}" else null
                )
            }.sortedWith(compareByDescending<DisplayParticipant> { it.score }.thenBy { it.name })
        }
    }

    // --- DIÁLOGO DE CONFIRMACIÓN DE CANCELACIÓN ---
    if (showCancelDialog) {
        // Confirming hides the dialog first and then calls onCancelGame. VOLVER and dismissing
        // only hide it, so cancelling always takes two taps.
        AlertDialog(
            onDismissRequest = { showCancelDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showCancelDialog = false
                        onCancelGame()
                    },
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
                ) {
                    Text("CANCELAR")
                }
            },
            dismissButton = {
                TextButton(onClick = { showCancelDialog = false }) {
                    Text("VOLVER")
                }
            },
            title = { Text("¿Cancelar test?") },
            text = { Text("¿Seguro que quieres cancelar el test?") }
        )
    }

    // Fills the screen. The list below takes the spare height through weight, which keeps the
    // cancel button at the bottom however many cards there are.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            text = "Test en Curso",
            fontSize = scaledFont(36),
            fontWeight = FontWeight.Black,
            color = MaterialTheme.colorScheme.primary
        )
        Spacer(modifier = Modifier.height(48.dp))

        Box(contentAlignment = Alignment.Center) {
            // Ring fill is finished over total, or 0 when total is 0. For example, 6 of 8 finished
            // gives 0.75.
            CircularProgressIndicator(
                progress = { if (total > 0) finished.toFloat() / total else 0f },
                modifier = Modifier.size(240.dp),
                strokeWidth = 20.dp,
                color = MaterialTheme.colorScheme.primary,
                trackColor = MaterialTheme.colorScheme.primaryContainer
            )
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                Text("$finished / $total", style = MaterialTheme.typography.displayLarge, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
                Text(
                    text = "FINALIZADOS",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.secondary,
                    letterSpacing = scaledFont(2)
                )
            }
        }

        Spacer(modifier = Modifier.height(48.dp))
        // The all-done message needs total above 0, so a session with no participants still reads
        // as waiting.
        Text(
            text = if (finished == total && total > 0) "¡Todos han terminado!" else "Esperando a alumnos...",
            fontSize = scaledFont(20),
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.Medium
        )

        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = "Progreso de Alumnos",
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(vertical = 8.dp),
            color = MaterialTheme.colorScheme.onSurface
        )

        // LISTA DE PARTICIPANTES
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
        ) {
            // Items are addressed by position, without keys. The printed rank index + 1 follows
            // the sort order built above.
            items(displayList.size) { index ->
                val p = displayList[index]

                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                    elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Row(
                        modifier = Modifier.padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Column(Modifier.weight(1f)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    text = "${index + 1}.",
                                    style = MaterialTheme.typography.labelMedium,
                                    fontWeight = FontWeight.Bold,
                                    color = Color.Gray
                                )
                                Spacer(Modifier.width(8.dp))

                                // NOMBRE (Principal)
                                Text(
                                    p.name,
                                    style = MaterialTheme.typography.bodyLarge,
                                    fontWeight = FontWeight.SemiBold,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }

                            // SUBTÍTULO (Solo si existe groupLabel, ej: en modo individual)
                            if (p.groupLabel != null) {
                                Text(
                                    text = p.groupLabel,
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.primary,
                                    modifier = Modifier.padding(start = 32.dp) // Indentado para alinear con nombre
                                )
                            }

                            // BARRA DE PROGRESO
                            Spacer(Modifier.height(4.dp))
                            // A score of -1 replaces the progress bar with a waiting line. Further
                            // down, it also hides both the points and the En curso label.
                            if(p.score != -1) {
                                // The inner fill is a fraction of the fixed 100 dp track. Finished
                                // cards fill it completely; otherwise the fraction is
                                // currentQuestionIndex over problems, so index 3 of 10 fills 30
                                // dp. With zero problems the fill is empty.
                                Box(
                                    modifier = Modifier
                                        .width(100.dp) // Ancho fijo agradable
                                        .height(4.dp)
                                        .background(
                                            MaterialTheme.colorScheme.surfaceVariant,
                                            RoundedCornerShape(2.dp)
                                        )
                                ) {
                                    // Cálculo seguro de progreso (evitar div/0)
                                    val progress =
                                        if (p.finished) 1f else if (problems > 0) p.currentQuestionIndex.toFloat() / problems else 0f
                                    // Finished cards use a fixed colour for the fill; the others
                                    // use the theme primary.
                                    Box(
                                        Modifier
                                            .fillMaxHeight()
                                            .fillMaxWidth(progress)
                                            .background(
                                                if (p.finished) Color(0xFF2E7D32) else MaterialTheme.colorScheme.primary,
                                                RoundedCornerShape(2.dp)
                                            )
                                    )
                                }
                            }else{
                                Text("Esperando que ${p.name} finalize el test", color = Color.Gray,
                                    fontSize = scaledFont(16),
                                    modifier = Modifier.padding(top = 8.dp)
                                )

                            }
                        }

                        // PUNTUACIÓN O ESTADO
                        if (p.finished && p.score!=-1) {
                            // Points show only for finished cards. Unfinished cards with a score
                            // show En curso instead.
                            Column(horizontalAlignment = Alignment.End) {
                                Text(
                                    "${p.score}",
                                    style = MaterialTheme.typography.titleMedium,
                                    fontWeight = FontWeight.Bold,
                                    color = MaterialTheme.colorScheme.primary,
                                    fontSize = scaledFont(18)
                                )
                                Text("pts", style = MaterialTheme.typography.labelSmall, color = Color.Gray, fontSize = scaledFont(10))
                            }
                        } else if (p.score!=-1) {
                            Text("En curso...", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.tertiary,
                                fontSize = scaledFont(12)
                            )
                        }
                    }
                }
            }
        }

        // BOTONES DE ACCIÓN DEL PROFE
        OutlinedButton(
            onClick = { showCancelDialog = true }, // Muestra el modal
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = RojoSecundario
            ),
            border = BorderStroke(1.dp, RojoSecundario),
        ) {
            // Pressing the button only opens the confirmation dialog above. onCancelGame runs only
            // after confirming there.
            Text("Cancelar Test")
        }
    }
}

/**
 * Takes no inputs and offers no actions. The spinner has no progress value, so it keeps turning
 * for as long as this branch of TestExecutionScreen is drawn.
 */
@Composable
fun WaitingForResultsView() {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Icon(Icons.Filled.CheckCircle, null, modifier = Modifier.size(80.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            "¡Has terminado!",
            fontSize = scaledFont(28),
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.primary)
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            "Esperando a que el resto termine...",
            fontSize = scaledFont(16),
            color = Color.Gray,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(32.dp))
        // Barra infinita o loading
        CircularProgressIndicator()
    }
}
