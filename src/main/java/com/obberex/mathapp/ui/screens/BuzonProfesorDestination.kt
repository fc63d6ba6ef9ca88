/*
 * Renders BuzonProfesor as a navigation destination, handing it the NavHostController given at
 * construction; no route arguments are read from the back stack entry.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class BuzonProfesorDestination(
    private val navigationController: NavHostController,
) {

    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        BuzonProfesor(navigationController)
    }
}
