/*
 * Adds the message-history destination to a navigation graph: calling the object with a builder
 * registers a composable at the Screens route that shows MessageHistoryScreen with the given
 * controller.
 */
package com.obberex.mathapp.ui.screens

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.obberex.mathapp.navigation.Screens

object MessageHistoryRoute {
    operator fun invoke(navGraphBuilder: NavGraphBuilder, navController: NavHostController) {
        navGraphBuilder.composable(
            route = Screens.MessageHistoryScreen.screen
        ) {
            MessageHistoryScreen(navController = navController)
        }
    }
}
