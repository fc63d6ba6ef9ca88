/*
 * Wraps DetallesTestScreen as a callable destination that renders it with the host controller
 * supplied at construction.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class NavDetallesTestDestination(
    private val navigationController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Scope and entry are ignored; only the controller is passed, so no route arguments arrive
        // here.
        DetallesTestScreen(navController = navigationController)
    }
}
