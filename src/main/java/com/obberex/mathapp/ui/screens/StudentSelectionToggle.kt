/*
 * Serves as the selection-changed callback for one student and replaces the shared set with an
 * edited copy.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.runtime.MutableState
import com.obberex.mathapp.data.model.Alumno

// Adds or removes the student's id from the selected set.
internal class StudentSelectionToggle(
    private val selectedStudentsIds: MutableState<Set<String>>,
    private val alumno: Alumno
) : (Boolean) -> Unit {
    override fun invoke(isSelected: Boolean) {
        // A fresh copy is assigned so the state sees a new value and its readers recompose.
        val currentSet = selectedStudentsIds.value.toMutableSet()
        if (isSelected) currentSet.add(alumno.id) else currentSet.remove(alumno.id)
        selectedStudentsIds.value = currentSet
    }
}
