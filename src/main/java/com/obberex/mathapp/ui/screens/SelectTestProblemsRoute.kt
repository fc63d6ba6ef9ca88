/*
 * Registers the problem-selection step for a test: calling the object with a graph builder adds a
 * composable at the Screens route that renders SelectTestProblemsScreen, passing the controller
 * through for onward navigation.
 */
package com.obberex.mathapp.ui.screens

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.obberex.mathapp.navigation.Screens

object SelectTestProblemsRoute {
    operator fun invoke(navGraphBuilder: NavGraphBuilder, navController: NavHostController) {
        navGraphBuilder.composable(
            route = Screens.SelectTestProblemsScreen.screen
        ) {
            SelectTestProblemsScreen(
                navController = navController
            )
        }
    }
}
