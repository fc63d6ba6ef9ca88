/*
 * Renders ProblemDetailsScreen as a navigation destination, passing the NavHostController held
 * since construction; the back stack entry is not consulted.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class ProblemDetailsDestination(
    private val navigationController: NavHostController,
) {

    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        ProblemDetailsScreen(navigationController)
    }
}
