/*
 * Registers the create-test destination on a navigation graph: calling the object with a builder
 * adds a composable at the Screens route that shows CreateTestScreen with the shared controller.
 */
package com.obberex.mathapp.ui.screens

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.obberex.mathapp.navigation.Screens

object CreateTestRoute {
    operator fun invoke(navGraphBuilder: NavGraphBuilder, navController: NavHostController) {
        navGraphBuilder.composable(
            route = Screens.CreateTestScreen.screen
        ) {
            CreateTestScreen(
                navController = navController
            )
        }
    }
}
