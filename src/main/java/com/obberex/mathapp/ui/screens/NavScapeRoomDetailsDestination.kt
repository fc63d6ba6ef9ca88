/*
 * Wraps ScapeRoomDetailsScreen as a callable destination, rendering it with the host controller
 * passed in at construction.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class NavScapeRoomDetailsDestination(
    private val navigationController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Scope and back-stack entry are dropped here, so any details must come to the screen by
        // other means than this call.
        ScapeRoomDetailsScreen(navController = navigationController)
    }
}
