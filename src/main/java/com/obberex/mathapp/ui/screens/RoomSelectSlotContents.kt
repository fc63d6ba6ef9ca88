/*
 * Holds fixed composable lambdas for a back icon and for the titles and button labels of the lost
 * and won results. Labels carry a RowScope receiver for button content, while titles and the icon
 * are plain lambdas.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * "Volver" is the text that accessibility services announce for the icon.
 */
val roomSelectBackIcon: @Composable (() -> Unit) = @Composable {
    Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "Volver")
}

/**
 * The RowScope receiver matches Button-style content slots, and lambdas without it cannot be
 * passed there.
 */
val gameOverRetryLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text("Volverlo a intentar")
}

val gameOverMenuLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text("Volver al menú principal")
}

/**
 * The error color is read from the enclosing MaterialTheme during composition, so it follows theme
 * changes.
 */
val gameOverTitle: @Composable (() -> Unit) = @Composable {
    Text("¡HAS PERDIDO!",
            color = MaterialTheme.colorScheme.error,
            fontWeight = FontWeight.ExtraBold)
}

val gameWonPlayAgainLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text("Jugar otra vez")
}

/**
 * The lost and won results word their menu buttons differently and keep them as separate values.
 */
val gameWonMenuLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text("Volver al menú")
}

/**
 * Uses primary rather than error, which sets this result apart from gameOverTitle.
 */
val gameWonTitle: @Composable (() -> Unit) = @Composable {
    Text(
            "¡ENHORABUENA!",
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.ExtraBold
        )
}
