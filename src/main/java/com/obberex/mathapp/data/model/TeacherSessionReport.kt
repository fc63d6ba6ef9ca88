/*
 * Summarizes a session for the teacher: test title, date, participant count, each student's result
 * and the average score.
 */
package com.obberex.mathapp.data.model

data class TeacherSessionReport(
    val sessionId: String = "",
    val testTitulo: String = "",
    val fecha: String = "",
    val timestamp: Long = 0L,
    val totalParticipantes: Int = 0,
    val resultadosAlumnos: List<StudentResult> = emptyList(),
    val mediaPuntuacion: Float = 0f,
    val groupMode: Boolean = false
)
