/*
 * Builds the challenge-history card body for the student profile. profileChallengesCard returns a
 * ColumnScope lambda that calls ChallengeHistoryContent. That composable reads the list and the
 * loading flag from State and passes them, with two navigation callbacks, to
 * ChallengeHistorySection. The States are captured unread, so their values are read at composition
 * time and changes recompose this content.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.obberex.mathapp.data.model.ChallengeHistoryItem

@Composable
private fun ChallengeHistoryContent(
    navController: NavHostController,
    challengeHistory: State<List<ChallengeHistoryItem>>,
    isLoadingChallenges: State<Boolean>
) {
    // Reading .value here subscribes this composable to both States.
    val challengeHistoryData = challengeHistory.value
    val isLoadingChallengesHistory = isLoadingChallenges.value
    
    // Keyed on navController, so the same lambda instance survives recompositions until the
    // controller changes.
    val onVerHistorialDesafios = remember(navController) {
        {
            navController.navigate("allChallengeHistory")
        }
    }
    val onNavigateToChallengeDetail = remember(navController) {
        { submissionId: String ->
            // Navegar usando el string del ID directamente
            navController.navigate("challenge_detail/${submissionId}")
        }
    }
    
    ChallengeHistorySection(
        historial = challengeHistoryData,
        isLoading = isLoadingChallengesHistory,
        onVerMasClick = onVerHistorialDesafios,
        navigateToDetail = onNavigateToChallengeDetail
    )
}

// Contenido de la tarjeta de retos diarios del perfil del alumno
internal fun profileChallengesCard(
    navController: NavHostController,
    challengeHistory: State<List<ChallengeHistoryItem>>,
    isLoadingChallenges: State<Boolean>
): @Composable ColumnScope.() -> Unit = { ChallengeHistoryContent(navController, challengeHistory, isLoadingChallenges) }
