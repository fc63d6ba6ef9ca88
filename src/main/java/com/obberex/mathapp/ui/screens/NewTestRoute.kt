package com.obberex.mathapp.ui.screens

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable

object NewTestRoute {
    operator fun invoke(navGraphBuilder: NavGraphBuilder, navController: NavHostController) {
        navGraphBuilder.composable(
            route = Screen.NewTest.route
        ) {
            // No navigation arguments are read here; the screen receives only the shared
            // controller.
            NewTestScreen(
                navController = navController
            )
        }
    }
}
