/*
 * Shows one multiple-choice test problem from ProblemScreenViewModel and hands its outcome back to
 * the screen below it on the back stack. The view model's uiState drives the whole layout: a
 * spinner, an error text, or the statement, the option cards, a feedback row and one action
 * button. Tapping a card calls onTestAnswerSelect. The button calls checkAnswer until
 * isAnswerChecked is set, then calls goToNextProblem, whose callback writes the room id and
 * correctness into the previous entry's savedStateHandle before popping. The music toggle reads
 * and flips MusicManager's shared flag.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.obberex.mathapp.navigation.SCAPE_ROOM_IS_CORRECT_KEY
import com.obberex.mathapp.navigation.SCAPE_ROOM_RESULT_KEY
import com.obberex.mathapp.ui.viewmodel.AppViewModelProvider
import com.obberex.mathapp.ui.viewmodel.ProblemScreenViewModel
import com.obberex.mathapp.utils.MathText
import com.obberex.mathapp.utils.MusicManager
import com.obberex.mathapp.utils.scaledFont

@Composable
fun TestProblemScreen(
    navController: NavController,
    model: ProblemScreenViewModel = viewModel(factory = AppViewModelProvider.Factory)
) {
    // collectAsState recomposes the screen on every new state the view model emits. Copying
    // problem into a local val lets the later null check smart-cast it for the content branch.
    val uiState by model.uiState.collectAsState()
    val problem = uiState.problem
    // This flag only chooses the icon. The click toggles MusicManager, and the icon follows once
    // the flow emits the new value.
    val isAudioEnabled by MusicManager.isMusicEnabled.collectAsState()

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = {
                    Text(
                        problem?.titulo ?: "Problema de Test",
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = scaledFont(24),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                },
                actions = {
                    IconButton(onClick = { MusicManager.toggleMusic() }) {
                        Icon(
                            imageVector = if (isAudioEnabled) Icons.AutoMirrored.Filled.VolumeUp else Icons.AutoMirrored.Filled.VolumeOff,
                            contentDescription = "Alternar Música",
                            tint = MaterialTheme.colorScheme.primary
                        )
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
            )
        }
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .imePadding(),
            contentAlignment = Alignment.Center
        ) {
            // The branch order sets priority: loading beats error, and error beats content. When
            // nothing is loading, there is no error and problem is null, the box stays empty.
            if (uiState.isLoading) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            } else if (uiState.error != null) {
                Text("Error: ${uiState.error}", color = MaterialTheme.colorScheme.error, fontSize = scaledFont(16))
            } else if (problem != null) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 24.dp, vertical = 16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(32.dp)
                ) {
                    // Enunciado Centrado
                    ElevatedCard(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.elevatedCardColors(
                            containerColor = MaterialTheme.colorScheme.surfaceContainerLow
                        ),
                        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                    ) {
                        MathText(
                            text = problem.enunciado,
                            modifier = Modifier.padding(24.dp).fillMaxWidth(),
                            fontSize = scaledFont(22)
                        )
                    }

                    // Opciones Centradas
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        // Options are matched by their zero-based position in opciones. The
                        // correct card is marked only when solucionTest uses that same numbering.
                        problem.opciones.forEachIndexed { index, option ->
                            val isSelected = uiState.userTestAnswerIndex == index
                            // Before the answer is checked, isCorrectOption is false for every
                            // card, so the solution is not revealed by colour or border.
                            val isCorrectOption = uiState.isAnswerChecked && problem.solucionTest == index
                            val isWrongSelected = uiState.isAnswerChecked && isSelected && !isCorrectOption

                            // The first matching case wins, so the correct option is green even
                            // when it was the one selected. For example, if the user picked index
                            // 1 and solucionTest is 2, after checking card 2 is green, card 1 uses
                            // errorContainer and the rest use surfaceVariant.
                            val containerColor = when {
                                isCorrectOption -> Color(0xFF81C784)
                                isWrongSelected -> MaterialTheme.colorScheme.errorContainer
                                isSelected -> MaterialTheme.colorScheme.secondaryContainer
                                else -> MaterialTheme.colorScheme.surfaceVariant
                            }

                            // Before checking, only the selected card gets a primary border. After
                            // checking, only the correct card gets a tertiary border, and a wrong
                            // selection gets none.
                            val border = when {
                                isSelected && !uiState.isAnswerChecked -> BorderStroke(2.dp, MaterialTheme.colorScheme.primary)
                                isCorrectOption -> BorderStroke(2.dp, MaterialTheme.colorScheme.tertiary)
                                else -> null
                            }

                            Card(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable(enabled = !uiState.isAnswerChecked) {
                                        // The click is disabled once isAnswerChecked is true,
                                        // which locks the choice after it has been checked.
                                        model.onTestAnswerSelect(index)
                                    },
                                shape = MaterialTheme.shapes.medium,
                                colors = CardDefaults.cardColors(containerColor = containerColor),
                                border = border
                            ) {
                                MathText(
                                    text = option,
                                    modifier = Modifier.padding(20.dp),
                                    color = MaterialTheme.colorScheme.onSurface,
                                    fontSize = scaledFont(18),
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                        }
                    }

                    Spacer(Modifier.weight(1f))

                    // Feedback y Botones
                    if (uiState.isAnswerChecked) {
                        // isCorrect is nullable, and comparing with true makes a null value show
                        // the incorrect message and icon.
                        val isAnswerCorrect = uiState.isCorrect == true
                        val message = if (isAnswerCorrect) "¡Respuesta Correcta!" else "Respuesta Incorrecta. Continúa."
                        val messageColor = if (isAnswerCorrect) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error

                        Row(
                            modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center
                        ) {
                            Icon(
                                imageVector = if (isAnswerCorrect) Icons.Filled.CheckCircle else Icons.Filled.Close,
                                contentDescription = null,
                                tint = messageColor
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                text = message,
                                color = messageColor,
                                fontSize = scaledFont(18),
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }

                    // After checking, the button is always enabled so the user can move on. Before
                    // checking, it is enabled only once an option is selected, so checkAnswer is
                    // never reached with no answer chosen.
                    val enabled = if (uiState.isAnswerChecked) true else uiState.userTestAnswerIndex != null

                    Button(
                        onClick = {
                            if (!uiState.isAnswerChecked) {
                                // The same button changes role on isAnswerChecked: in the first
                                // state it asks the view model to grade the selected index.
                                model.checkAnswer()
                            } else {
                                // The callback gets a nullable room id and the correctness flag.
                                // It writes them into the previous back-stack entry, so the screen
                                // that opened this one can read them after it resumes.
                                model.goToNextProblem { roomId, isCorrect ->
                                    val previousEntry = navController.previousBackStackEntry
                                    // The room id is stored only when it is non-null, while the
                                    // correctness flag is stored whenever there is a previous
                                    // entry. With no previous entry, nothing is saved, but the pop
                                    // is still attempted.
                                    if (roomId != null && previousEntry != null) {
                                        previousEntry.savedStateHandle[SCAPE_ROOM_RESULT_KEY] = roomId
                                    }
                                    if (previousEntry != null) {
                                        previousEntry.savedStateHandle[SCAPE_ROOM_IS_CORRECT_KEY] = isCorrect
                                    }
                                    // The pop comes after both writes, so the keys are already
                                    // present in the previous entry's savedStateHandle when that
                                    // screen becomes current again.
                                    navController.popBackStack()
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth().height(56.dp),
                        enabled = enabled,
                        shape = MaterialTheme.shapes.large
                    ) {
                        // The label follows the same isAnswerChecked flag as the click handler, so
                        // the text always names the action the next tap performs.
                        Text(
                            text = if (uiState.isAnswerChecked) "Siguiente Problema" else "Comprobar Respuesta",
                            fontSize = scaledFont(20),
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}
