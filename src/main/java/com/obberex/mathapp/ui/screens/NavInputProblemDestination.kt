/*
 * Wraps InputProblemScreen as a callable destination, rendering it with the host controller
 * captured at construction.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class NavInputProblemDestination(
    private val navigationController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Neither the animation scope nor the back-stack entry is forwarded, so the screen
        // receives no arguments from the route.
        InputProblemScreen(navController = navigationController)
    }
}
