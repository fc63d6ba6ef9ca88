/*
 * Turns NewGameScreen into a callable destination that renders it with the stored host controller.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class NavNewGameDestination(
    private val navigationController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // The scope and entry parameters go unused; the controller is the screen's only input from
        // this wrapper.
        NewGameScreen(navController = navigationController)
    }
}
