package com.obberex.mathapp.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class NavDailyChallengeDestination(
    private val navigationController: NavHostController,
    private val roleState: State<String>
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Reading roleState.value here recomposes the screen when the role changes; only an
        // exact, case-sensitive "PROFESOR" counts as teacher.
        DailyChallengeScreen(navController = navigationController, isTeacher = roleState.value == "PROFESOR")
    }
}
