/*
 * Composes one student-list row by index: the row shows as selected when the student's id is in
 * the shared id set, and its toggle callback rewrites that set.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.obberex.mathapp.data.model.Alumno

class StudentItemContent(
    private val items: List<Alumno>,
    private val selectedStudentsIds: MutableState<Set<String>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items.get(index)

        val isSelected = item.id in selectedStudentsIds.value

        // Keyed on the state holder and the student, so a row keeps the same callback object
        // across recompositions.
        val selectionChangedHandler = remember(selectedStudentsIds, item) {
            StudentSelectionToggle(selectedStudentsIds, item)
        }

        StudentSelectionItem(
            alumno = item,
            selected = isSelected,
            onToggleSelection = selectionChangedHandler
        )
    }
}
