/*
 * Renders ProfileScreen as a navigation destination; unlike the sibling destinations it holds two
 * controllers, the NavHostController and a separate rootNavController, and passes both on every
 * composition.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavHostController

internal class ProfileDestination(
    private val navigationController: NavHostController,
    private val rootNavController: NavController
) {
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // Pasamos ambos controladores.
        ProfileScreen(navigationController, rootNavController = rootNavController)
    }
}
