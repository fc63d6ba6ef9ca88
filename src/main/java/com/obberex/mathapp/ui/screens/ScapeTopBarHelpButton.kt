/*
 * Renders a top-bar help button that sets the shared showTutorial flag to true. It never sets the
 * flag back to false, so hiding the tutorial depends on other code that writes that state.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obberex.mathapp.utils.scaledFont

class ScapeTopBarHelpButton(private val showTutorial: MutableState<Boolean>) {

    @Composable
    operator fun RowScope.invoke() {
        IconButton(
            onClick = { showTutorial.value = true },
            content = { Text("❓\uFE0F", fontSize = scaledFont(20)) }
        )
    }
}
