/*
 * Shows one grey line of text when the problem list is empty, with 20 dp vertical padding.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obberex.mathapp.ui.theme.GrisTexto

// Empty-list message; wording depends on whether a search is active.
internal class NoResultsMessage(
    private val searchText: State<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // isBlank treats empty and whitespace-only search text alike, so a search of only spaces
        // still gets the no-problems-available wording rather than the no-results one.
        Text(
            if (searchText.value.isBlank()) {
                "No hay problemas disponibles."
            } else {
                "No hay resultados para tu búsqueda."
            },
            modifier = Modifier.padding(vertical = 20.dp),
            color = GrisTexto
        )
    }
}
