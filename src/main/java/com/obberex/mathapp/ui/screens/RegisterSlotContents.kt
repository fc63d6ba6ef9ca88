/*
 * Holds fixed composable lambdas for the text, label and icon slots of a registration form. Each
 * value's type decides which slots it fits. None of them reads state, so each one always draws the
 * same content.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val registerLaterLabel: @Composable (() -> Unit) = @Composable {
    Text("Lo haré luego")
}

/**
 * The RowScope receiver lets this fill slots such as Button content, while the plain () -> Unit
 * lambdas fit label-style slots instead.
 */
val registerRequiredFieldsLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text("Todos los campos son obligatorios.")
}

/**
 * Separate from registerF1Label, which shows the short form.
 */
val registerFormula1Label: @Composable (() -> Unit) = @Composable {
    Text("Formula 1")
}

val registerFutbolLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text("Fútbol")
}

val registerBaloncestoLabel: @Composable (() -> Unit) = @Composable {
    Text("Baloncesto")
}

val registerF1Label: @Composable (() -> Unit) = @Composable {
    Text("F1")
}

/**
 * Has a RowScope receiver, so the emoji can be used directly as button content.
 */
val registerFootballEmoji: @Composable (RowScope.() -> Unit) = @Composable {
    Text("⚽")
}

/**
 * This is a text emoji rather than an Icon, so it has no separate content description.
 */
val registerWarningIcon: @Composable (() -> Unit) = @Composable {
    Text("⚠️")
}

/**
 * Renders the same text as registerBaloncestoLabel, so editing one leaves the other unchanged.
 */
val registerSecondBaloncestoLabel: @Composable (() -> Unit) = @Composable {
    Text("Baloncesto")
}

val registerPasswordLabel: @Composable (() -> Unit) = @Composable {
    Text("Contraseña")
}

val registerRepeatPasswordLabel: @Composable (() -> Unit) = @Composable {
    Text("Repetir contraseña")
}

/**
 * Reads no state, so it always draws the Visibility icon. "Mostrar" is what accessibility services
 * announce.
 */
val registerShowPasswordIcon: @Composable (() -> Unit) = @Composable {
    Icon(imageVector = Icons.Filled.Visibility, contentDescription = "Mostrar")
}

/**
 * Same text as registerWarningIcon, but kept as a separate value.
 */
val registerSecondWarningIcon: @Composable (() -> Unit) = @Composable {
    Text("⚠️")
}

val registerLikesMathsLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text("Te gustan las matemáticas")
}

val registerUsernameLabel: @Composable (RowScope.() -> Unit) = @Composable {
    // The asterisk is part of the label string itself.
    Text("Usuario*")
}
