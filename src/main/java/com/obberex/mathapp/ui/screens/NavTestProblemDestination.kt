/*
 * Wraps TestProblemScreen as a callable destination, rendering it with the host controller
 * supplied at construction.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class NavTestProblemDestination(
    private val navigationController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Neither the scope nor the back-stack entry is forwarded; the controller is the screen's
        // only input.
        TestProblemScreen(navController = navigationController)
    }
}
