/*
 * Shows a spinner or an error while the view model loads a problem, then sends the user to the
 * screen for that problem's type, removing this router from the back stack.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.obberex.mathapp.data.model.ProblemType
import com.obberex.mathapp.navigation.Screens
import com.obberex.mathapp.ui.viewmodel.AppViewModelProvider
import com.obberex.mathapp.ui.viewmodel.ProblemDetailsViewModel

@Composable
fun ProblemRouterScreen(
    navController: NavController,
    viewModel: ProblemDetailsViewModel = viewModel(factory = AppViewModelProvider.Factory)
) {
    val state by viewModel.uiState.collectAsState()

    // Re-runs when loading state or problem changes; acts only once loading ends with a problem.
    LaunchedEffect(state.isLoading, state.problem) {
        if (!state.isLoading && state.problem != null) {
            val p = state.problem!!
            val id = p.id
            // An unknown tipo string makes valueOf throw, so it falls back to INPUT; e.g. "FOO"
            // opens the input screen.
            val tipo = try {
                ProblemType.valueOf(p.tipo)
            } catch (e: Exception) {
                ProblemType.INPUT
            }

            val route = when (tipo) {
                ProblemType.INPUT -> Screens.InputProblemScreen.createRoute(id)
                ProblemType.TEST -> Screens.TestProblemScreen.createRoute(id)
                ProblemType.IMAGE -> Screens.InputProblemScreen.createRoute(id) // Fallback
            }

            // Navigate and pop up to remove the router from back stack
            navController.navigate(route) {
                // Pops the router inclusively; with no current route, the problem id is used as
                // the popUpTo route.
                popUpTo(navController.currentDestination?.route ?: id) { inclusive = true }
            }
        }
    }

    if (state.isLoading) {
        CircularProgressIndicator()
    } else if (state.error != null) {
        Text("Error: ${state.error}")
    } else {
        // Shown while navigation is pending, or indefinitely if loading ended with neither problem
        // nor error.
        CircularProgressIndicator()
    }
}
