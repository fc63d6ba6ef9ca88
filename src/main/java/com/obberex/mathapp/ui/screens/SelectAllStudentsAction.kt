/*
 * Selects every listed student by writing the list's ids into the shared selection; the private
 * class only forwards to the function.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.obberex.mathapp.data.model.Alumno

private class SelectAllStudentsAction(
    private val selectedStudentsIds: MutableState<Set<String>>,
    private val studentsList: State<List<Alumno>>,
) : () -> Unit {
    override fun invoke() {
        selectAllStudents(selectedStudentsIds, studentsList)
    }
}

// Marca a todos los alumnos de la lista
internal fun selectAllStudents(selectedStudentsIds: MutableState<Set<String>>, studentsList: State<List<Alumno>>) {
    // This replaces the selection rather than adding to it, so selected ids missing from the
    // current list are dropped.
    selectedStudentsIds.value = studentsList.value.map { it.id }.toSet()
}
