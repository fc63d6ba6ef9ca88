/*
 * Turns TeacherTestDetailsScreen into a callable destination that renders it with the host
 * controller captured at construction.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class NavTeacherTestDetailsDestination(
    private val navigationController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Scope and back-stack entry go unused, so this call supplies no route arguments to the
        // screen.
        TeacherTestDetailsScreen(navController = navigationController)
    }
}
