/*
 * Turns SelectChallengeProblemScreen into a callable destination that renders it with the host
 * controller captured when constructed.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class NavSelectChallengeProblemDestination(
    private val navigationController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Only the controller is forwarded; the scope and entry parameters are never read, so no
        // route arguments reach the screen.
        SelectChallengeProblemScreen(navController = navigationController)
    }
}
