/*
 * Registers the my-problems destination: calling the object with a graph builder adds a composable
 * at the Screens route that renders MyProblemsScreen using the passed controller.
 */
package com.obberex.mathapp.ui.screens

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.obberex.mathapp.navigation.Screens

object MyProblemsRoute {
    operator fun invoke(navGraphBuilder: NavGraphBuilder, navController: NavHostController) {
        navGraphBuilder.composable(
            route = Screens.MyProblemsScreen.screen
        ) {
            MyProblemsScreen(navController = navController)
        }
    }
}
