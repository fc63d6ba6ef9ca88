/*
 * Builds a back-arrow button as a composable function object tied to one NavHostController, so it
 * can be passed wherever a composable lambda is expected.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

/**
 * IconButton that navigates back on click.
 */
private class NavBackIconButton(private val controller: NavHostController) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        // Each click pops the top destination off this controller's back stack.
        IconButton(
            onClick = { controller.popBackStack() },
            content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Atrás") },
        )
    }
}
