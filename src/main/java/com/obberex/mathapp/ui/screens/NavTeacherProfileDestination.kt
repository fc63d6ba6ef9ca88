/*
 * Wraps TeacherProfileScreen as a callable destination, handing it both the host controller and a
 * separate root NavController supplied at construction.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavHostController

/**
 * The root controller is typed as plain NavController, so any NavController instance can be
 * supplied for it.
 */
class NavTeacherProfileDestination(
    private val navigationController: NavHostController,
    private val rootNavController: NavController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Both controllers are passed through unchanged; the scope and entry are not read.
        TeacherProfileScreen(navController = navigationController, rootNavController = rootNavController)
    }
}
