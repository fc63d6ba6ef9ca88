/*
 * Renders RoomSelectScreen as a navigation destination using the NavHostController passed in at
 * construction.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class RoomSelectDestination(
    private val navigationController: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        RoomSelectScreen(navigationController)
    }
}
