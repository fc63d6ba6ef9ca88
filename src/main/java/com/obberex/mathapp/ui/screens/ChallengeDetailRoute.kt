package com.obberex.mathapp.ui.screens

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable

object ChallengeDetailRoute {
    operator fun invoke(navGraphBuilder: NavGraphBuilder, navController: NavHostController) {
        navGraphBuilder.composable(
            // Screens has no entry for this route; the pattern is the one MainContent registers.
            route = "challenge_detail/{submissionId}"
        ) { backStackEntry ->
            val submissionId = backStackEntry.arguments?.getString("submissionId") ?: ""
            // A missing submissionId argument reaches the screen as an empty string, never as
            // null.
            ChallengeDetailScreen(
                navController = navController,
                submissionId = submissionId
            )
        }
    }
}
