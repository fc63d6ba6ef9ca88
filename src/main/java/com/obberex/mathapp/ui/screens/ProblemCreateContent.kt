/*
 * Renders the button that creates a daily challenge from one selected problem, and leaves the
 * screen after the save succeeds. A tap passes the problem and the chosen expiration time to the
 * view model. While uiState reports isSaving, the button shows a small spinner and "Guardando...".
 * A LaunchedEffect keyed on saveSuccess pops the back stack and then resets the view model's save
 * state, which clears saveSuccess so the effect does not navigate again.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.obberex.mathapp.data.model.ProblemModel
import com.obberex.mathapp.ui.viewmodel.CreateChallengeUiState
import com.obberex.mathapp.ui.viewmodel.SelectChallengeProblemsViewModel

data class ProblemCreateContent(
    val viewModel: SelectChallengeProblemsViewModel,
    val selectedProblem: ProblemModel,
    val uiState: State<CreateChallengeUiState>,
    val navController: NavController,
    val expirationDateMillis: State<Long?>
) {
    @Composable
    operator fun invoke() {
        // The button is enabled only when a date is set, which keeps the !! in onClick from
        // failing. isSaving also disables it, so a second tap cannot start a duplicate save.
        Button(onClick = { viewModel.createDailyChallenge(selectedProblem, expirationDateMillis.value!!) }, enabled = expirationDateMillis.value != null && !uiState.value.isSaving) { if (uiState.value.isSaving) { CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White); Spacer(modifier = Modifier.width(8.dp)); Text(text = "Guardando...") } else { Text(text = "Crear Reto") } }
        // Leave the screen once the challenge has been saved
        LaunchedEffect(key1 = uiState.value.saveSuccess) { if (uiState.value.saveSuccess) { navController.popBackStack(); viewModel.resetSaveState() } }
    }
}
