/*
 * Renders ProblemImage for the challenge named by the route argument challengeId, together with
 * the destination's NavHostController.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class ProblemImageDestination(
    private val navigationController: NavHostController,
) {

    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // A missing arguments bundle or missing challengeId key gives an empty string, never null.
        val challengeId = backStackEntry.arguments?.getString("challengeId") ?: ""
        ProblemImage(navigationController, challengeId)
    }
}
