/*
 * Renders the student-picking block of a lazy list item: a heading with the live selection count,
 * a search field, and two buttons that fill or clear the selection. All three pieces of state
 * belong to the caller and are passed in. This item reads them to set the labels and enabled
 * flags, and writes them on user input, so any change recomposes the item. The search field only
 * stores the query text, and nothing here filters the student list by it.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obberex.mathapp.data.model.Alumno

/**
 * Section: "Seleccionar Alumnos", search field and Select All / Deselect All buttons.
 */
private class StudentSelectionSection(
    private val selectedStudentsIds: MutableState<Set<String>>,
    private val searchQueryState: MutableState<String>,
    private val studentsListState: State<List<Alumno>>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // The count is the size of the selected set, so it changes on every select or deselect.
        Text(
            text = "Seleccionar Alumnos (${selectedStudentsIds.value.size} seleccionados)",
            modifier = Modifier.padding(bottom = 16.dp),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.titleMedium,
        )
        // Each keystroke overwrites the shared query state, and the field keeps no text of its
        // own.
        OutlinedTextField(
            value = searchQueryState.value,
            onValueChange = { searchQueryState.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Buscar alumno") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            singleLine = true,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The button is enabled only while fewer ids are selected than there are listed
            // students. With 3 students and 2 selected it is enabled, and with 3 selected it greys
            // out. With an empty list it never enables.
            Button(
                onClick = { selectAllStudents(selectedStudentsIds, studentsListState) },
                modifier = Modifier.weight(1f),
                enabled = studentsListState.value.isNotEmpty() && selectedStudentsIds.value.size < studentsListState.value.size,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.secondary,
                    contentColor = MaterialTheme.colorScheme.onSecondary,
                ),
                content = { Text("Seleccionar todos") },
            )
            // The button is usable whenever at least one id is selected, because it checks only
            // the selection and not the current list.
            OutlinedButton(
                onClick = { deselectAllStudents(selectedStudentsIds) },
                modifier = Modifier.weight(1f),
                enabled = selectedStudentsIds.value.isNotEmpty(),
                content = { Text("Deseleccionar todos") },
            )
        }
        Spacer(modifier = Modifier.height(16.dp))
    }
}
