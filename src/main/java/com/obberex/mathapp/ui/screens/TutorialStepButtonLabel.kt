/*
 * Shows the tutorial button's label in the theme's primary color. The text switches from the
 * next-hint label to the start label once the current step reaches totalSteps.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obberex.mathapp.utils.scaledFont

class TutorialStepButtonLabel(
    private val totalSteps: Int,
    private val step: MutableState<Int>
) {

    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = if (step.value < totalSteps) "Siguiente Pista" else "Comenzar Misión",
            fontSize = scaledFont(14),
            color = MaterialTheme.colorScheme.primary
        )
    }
}
