/*
 * Wraps StudentProfileScreen as a callable destination, rendering it with the host controller
 * given at construction.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class NavStudentProfileDestination(
    private val navigationController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // The animation scope and back-stack entry are accepted but ignored; the controller is the
        // screen's only input.
        StudentProfileScreen(navController = navigationController)
    }
}
