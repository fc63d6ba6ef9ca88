/*
 * Renders ScapeScreen as a navigation destination with the NavHostController it holds; the back
 * stack entry supplies nothing here.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class ScapeDestination(
    private val navigationController: NavHostController,
) {

    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        ScapeScreen(navigationController)
    }
}
