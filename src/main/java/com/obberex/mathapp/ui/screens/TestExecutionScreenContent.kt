/*
 * Lays out a running test as a full-width rounded progress bar on top, with the remaining height
 * given to a screen chosen by the current problem's tipo string. "TEST" problems go to QuizScreen
 * along with feedback, the selected and correct answers, and a next-problem callback. "INPUT" and
 * "IMAGE" problems go to ProblemScreen with only a submit callback, and any other value shows a
 * centered notice. Both screens receive the timer values from the UI state and callbacks that
 * forward to the TestViewModel.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp

import com.obberex.mathapp.data.model.TestProblemModel
import com.obberex.mathapp.ui.viewmodel.TestUiState
import com.obberex.mathapp.ui.viewmodel.TestViewModel
import com.obberex.mathapp.utils.scaledFont

// Scaffold content of TestExecutionScreen: progress bar and the screen for the current problem type
@Composable
internal fun TestExecutionScreenContent(
    progress: Float,
    currentProblem: TestProblemModel,
    canAnswer: Boolean,
    viewModel: TestViewModel,
    uiState: State<TestUiState>,
    innerPadding: PaddingValues,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
    ) {
        // The progress lambda is rebuilt only when progress changes, so the indicator keeps the
        // same lambda instance across recompositions.
        LinearProgressIndicator(
            progress = remember<() -> Float>(progress) { { progress } },
            modifier = Modifier
                .fillMaxWidth()
                .height(8.dp),
            color = MaterialTheme.colorScheme.primary,
            trackColor = MaterialTheme.colorScheme.surfaceVariant,
            strokeCap = StrokeCap.Round
        )
        // weight(1f) gives the problem area all the height left under the 8 dp bar.
        Box(modifier = Modifier.weight(1f)) {
            // Matching uses exact, case-sensitive strings, so a tipo such as "test" lands in the
            // else branch.
            when (currentProblem.tipo) {
                "TEST" -> {
                    // Reading uiState.value here subscribes this composable to state changes, so
                    // feedback and timer updates trigger recomposition.
                    val problemState = uiState.value
                    // The callbacks are remembered per viewModel, so QuizScreen gets stable
                    // lambdas unless the viewModel instance changes.
                    QuizScreen(
                        currentProblem,
                        canAnswer,
                        problemState.showFeedback,
                        problemState.selectedAnswer,
                        problemState.correctAnswerText,
                        remember(viewModel) {
                            { option: String -> viewModel.submitAnswer(option) }
                        },
                        remember(viewModel) { { viewModel.moveToNextProblem() } },
                        problemState.timeRemaining,
                        problemState.timeSeconds
                    )
                }

                "INPUT", "IMAGE" -> {
                    val problemState = uiState.value
                    ProblemScreen(
                        currentProblem,
                        canAnswer,
                        problemState.timeRemaining,
                        problemState.timeSeconds,
                        remember(viewModel) {
                            { answer: String ->
                                viewModel.submitAnswer(
                                    answer
                                )
                            }
                        }
                    )
                }

                else -> {
                    // Unknown types show only a message and pass no callbacks, so no answer can be
                    // submitted for them.
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "Tipo desconocido",
                            fontSize = scaledFont(16)
                        )
                    }
                }
            }
        }
    }
}
