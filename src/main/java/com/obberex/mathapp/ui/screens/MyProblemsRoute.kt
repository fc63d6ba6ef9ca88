package com.obberex.mathapp.ui.screens

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable

object MyProblemsRoute {
    operator fun invoke(navGraphBuilder: NavGraphBuilder, navController: NavHostController) {
        navGraphBuilder.composable(
            route = Screen.MyProblems.route
        ) {
            // The screen receives only the controller, since this route carries no arguments.
            MyProblemsScreen(navController = navController)
        }
    }
}
