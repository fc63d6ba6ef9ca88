/*
 * Keeps the music manager's in-game flag in step with navigation: on every new top back-stack
 * entry, the route is checked against four screen routes and the result goes to
 * MusicManager.setInGameScreen.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavController
import com.obberex.mathapp.navigation.Screens
import com.obberex.mathapp.utils.MusicManager
import kotlinx.coroutines.flow.collectLatest

@Composable
fun MusicNavigationObserver(navController: NavController) {
    // Keyed on navController, so collection restarts only for a different controller;
    // collectLatest drops handling of an older entry once a newer one arrives.
    LaunchedEffect(navController) {
        navController.currentBackStackEntryFlow
            .collectLatest { entry ->
                val currentRoute = entry.destination.route
                // In-game on room selection and on any problem screen (including the router which checks type)
                MusicManager.setInGameScreen(currentRoute == Screens.RoomSelectScreen.screen ||
                        currentRoute == Screens.TestProblemScreen.screen ||
                        currentRoute == Screens.InputProblemScreen.screen ||
                        currentRoute == Screens.ProblemRouterScreen.screen)
            }
    }
}
