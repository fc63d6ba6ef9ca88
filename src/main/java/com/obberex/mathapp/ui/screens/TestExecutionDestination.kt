/*
 * Renders TestExecutionScreen as a navigation destination, forwarding the NavHostController
 * received at construction and taking no route arguments.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class TestExecutionDestination(
    private val navigationController: NavHostController,
) {

    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        TestExecutionScreen(navigationController)
    }
}
