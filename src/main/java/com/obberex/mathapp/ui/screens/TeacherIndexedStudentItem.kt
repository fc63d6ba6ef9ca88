/*
 * Renders one student result row of a lazy list, reading the expansion, detail and loading maps
 * from the shared UI state by student id and sending taps to the view model's toggle.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obberex.mathapp.ui.viewmodel.StudentResultUi
import com.obberex.mathapp.ui.viewmodel.TestDetailUiState
import com.obberex.mathapp.ui.viewmodel.TeacherTestDetailsViewModel

internal class TeacherIndexedStudentItem(
    private val items: List<Any>,
    private val viewModel: TeacherTestDetailsViewModel,
    private val state: State<TestDetailUiState>
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Throws ClassCastException unless the element at index is a StudentResultUi.
        val student = items[index] as StudentResultUi
        // The displayed position is one-based, so index 0 shows as 1; a missing loading entry
        // counts as not loading.
        ExpandableStudentCard(
            index = index + 1,
            nombreDisplay = student.nombreDisplay,
            puntuacion = student.puntuacion,
            miembrosNombres = student.miembrosNombres,
            esGrupo = student.esGrupo,
            isExpanded = state.value.expandedStudentId == student.id,
            detalle = state.value.expandedDetails[student.id],
            isLoading = state.value.loadingDetails[student.id] == true,
            onToggle = { viewModel.toggleStudentExpansion(student.id) }
        )
        // The gap sits inside the item, below each card.
        Spacer(Modifier.height(8.dp))
    }
}
