/*
 * Draws an icon button whose click pops the given controller's back stack, returning to the
 * previous destination.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

object MessageHistoryBackButton {
    @Composable
    operator fun invoke(navController: NavController) {
        IconButton(onClick = { navController.popBackStack() }) {
        }
    }
}
