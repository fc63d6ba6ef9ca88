/*
 * Draws the heading of the other-problems section. It is medium weight, in the theme's onTertiary
 * colour, at a font size scaled from 22.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obberex.mathapp.ui.viewmodel.SelectProblemsUiState
import com.obberex.mathapp.utils.scaledFont

// Section header showing how many other problems are listed.
internal class OtherProblemsHeader(
    private val uiState: State<SelectProblemsUiState>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The count is otherProblems.size from the current UI state; a list of 3 gives "Otros
        // Problemas (3)". Because uiState.value is read during composition, the header recomposes
        // and the count updates when the state object changes.
        Text(
            "Otros Problemas (${uiState.value.otherProblems.size})",
            modifier = Modifier.padding(vertical = 10.dp),
            color = MaterialTheme.colorScheme.onTertiary,
            fontSize = scaledFont(22),
            fontWeight = FontWeight.Medium
        )
    }
}
