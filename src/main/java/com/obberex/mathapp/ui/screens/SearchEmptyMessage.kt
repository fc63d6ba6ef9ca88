/*
 * Shows a grey placeholder for a problem list with nothing to display, choosing its wording from
 * the current search text.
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

private class SearchEmptyMessage(
    private val searchText: State<String>
) {
    @Composable
    fun LazyItemScope.Content() {
        // Blank or whitespace-only text counts as no search, so the message says no problems are
        // registered; any other text means the search found nothing.
        Text(
            text = if (searchText.value.isBlank()) {
                "No hay problemas registrados."
            } else {
                "No se encontraron resultados."
            },
            modifier = Modifier.padding(vertical = 20.dp),
            color = GrisTexto
        )
    }
}
