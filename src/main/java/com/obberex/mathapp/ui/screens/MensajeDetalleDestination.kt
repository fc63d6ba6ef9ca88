/*
 * Renders MensajeDetalleScreen for one message, taking its id from the route argument mensajeId
 * and sharing the destination's NavHostController.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class MensajeDetalleDestination(
    private val navigationController: NavHostController,
) {

    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // A missing arguments bundle or missing mensajeId key gives an empty string rather than
        // null.
        val mensajeId = backStackEntry.arguments?.getString("mensajeId") ?: ""
        MensajeDetalleScreen(navigationController, mensajeId)
    }
}
