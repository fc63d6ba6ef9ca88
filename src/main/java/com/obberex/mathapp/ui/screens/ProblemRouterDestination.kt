/*
 * Renders ProblemRouterScreen as a navigation destination with the NavHostController it was
 * constructed with; route arguments are ignored.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class ProblemRouterDestination(
    private val navigationController: NavHostController,
) {

    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        ProblemRouterScreen(navigationController)
    }
}
