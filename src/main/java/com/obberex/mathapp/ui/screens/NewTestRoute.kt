/*
 * Adds the new-test destination to a navigation graph: calling the object with a builder registers
 * a composable at the Screens route that shows NewTestScreen with the shared controller.
 */
package com.obberex.mathapp.ui.screens

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.obberex.mathapp.navigation.Screens

object NewTestRoute {
    operator fun invoke(navGraphBuilder: NavGraphBuilder, navController: NavHostController) {
        navGraphBuilder.composable(
            route = Screens.NewTestScreen.screen
        ) {
            NewTestScreen(
                navController = navController
            )
        }
    }
}
