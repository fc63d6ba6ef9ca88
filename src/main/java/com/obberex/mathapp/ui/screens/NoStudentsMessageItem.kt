/*
 * Renders a red, error-colored message inside a lazy list item that quotes the current search
 * text; reading the MutableState during composition makes the message recompose whenever the query
 * changes.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shown in the student list when the search query matches no student.
internal class NoStudentsMessageItem(
    private val searchQuery: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Padding of 16 dp on all sides separates the message from neighboring list rows.
        Text(
            text = "No se encontraron alumnos con el nombre \"${searchQuery.value}\".",
            modifier = Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.error
        )
    }
}
