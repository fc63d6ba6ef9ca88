/*
 * Renders CreateProblemScreen as a navigation destination and passes it the NavHostController
 * supplied at construction; the back stack entry contributes nothing.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class CreateProblemDestination(
    private val navigationController: NavHostController,
) {

    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        CreateProblemScreen(navigationController)
    }
}
