package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val registerLambda1: @Composable (() -> Unit) = @Composable {
    Text("Lo haré luego")
}

/**
 * The RowScope receiver lets this fill slots such as Button content, while the plain () -> Unit
 * lambdas fit label-style slots instead.
 */
val registerLambda2: @Composable (RowScope.() -> Unit) = @Composable {
    Text("Todos los campos son obligatorios.")
}

val registerLambda3: @Composable (() -> Unit) = @Composable {
    Text("Formula 1")
}

val registerLambda4: @Composable (RowScope.() -> Unit) = @Composable {
    Text("Fútbol")
}

val registerLambda5: @Composable (() -> Unit) = @Composable {
    Text("Baloncesto")
}

val registerLambda6: @Composable (() -> Unit) = @Composable {
    Text("F1")
}

val registerLambda7: @Composable (RowScope.() -> Unit) = @Composable {
    Text("⚽")
}

val registerLambda8: @Composable (() -> Unit) = @Composable {
    Text("⚠️")
}

/**
 * Renders the same text as registerLambda5, so editing one leaves the other unchanged.
 */
val registerLambda9: @Composable (() -> Unit) = @Composable {
    Text("Baloncesto")
}

val registerLambda10: @Composable (() -> Unit) = @Composable {
    Text("Contraseña")
}

val registerLambda11: @Composable (() -> Unit) = @Composable {
    Text("Repetir contraseña")
}

/**
 * Reads no state, so it always draws the Visibility icon. "Mostrar" is what accessibility services
 * announce.
 */
val registerLambda12: @Composable (() -> Unit) = @Composable {
    Icon(imageVector = Icons.Filled.Visibility, contentDescription = "Mostrar")
}

val registerLambda13: @Composable (() -> Unit) = @Composable {
    Text("⚠️")
}

val registerLambda14: @Composable (RowScope.() -> Unit) = @Composable {
    Text("Te gustan las matemáticas")
}

val registerLambda15: @Composable (RowScope.() -> Unit) = @Composable {
    Text("Usuario*")
}
