/*
 * Renders LobbyScreen as a navigation destination using the NavHostController supplied when the
 * destination is built.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class LobbyDestination(
    private val navigationController: NavHostController,
) {

    /**
     * Needs an AnimatedContentScope receiver, so it can only be called inside such a scope.
     */
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        LobbyScreen(navigationController)
    }
}
