/*
 * Clears the student selection by writing an empty set to the shared state; the private class only
 * forwards to the function.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.runtime.MutableState

private class DeselectAllStudentsAction(private val selectedStudentsIds: MutableState<Set<String>>) : () -> Unit {
    override fun invoke() {
        deselectAllStudents(selectedStudentsIds)
    }
}

// Quita la selección de todos los alumnos
internal fun deselectAllStudents(selectedStudentsIds: MutableState<Set<String>>) {
    selectedStudentsIds.value = emptySet()
}
