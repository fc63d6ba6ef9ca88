/*
 * Turns TestDetailsScreen into a callable destination that renders it with the host controller
 * captured at construction.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class NavTestDetailsDestination(
    private val navigationController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // The scope and entry parameters are never read, so nothing from the route reaches the
        // screen here.
        TestDetailsScreen(navController = navigationController)
    }
}
