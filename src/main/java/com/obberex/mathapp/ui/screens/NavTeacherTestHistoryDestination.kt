/*
 * Wraps TeacherTestHistoryScreen as a callable destination, rendering it with the host controller
 * stored when constructed.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class NavTeacherTestHistoryDestination(
    private val navigationController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Only the controller is forwarded; the animation scope and back-stack entry are ignored.
        TeacherTestHistoryScreen(navController = navigationController)
    }
}
