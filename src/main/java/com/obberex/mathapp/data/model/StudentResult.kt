/*
 * One student's score and group, listed in a TeacherSessionReport.
 */
package com.obberex.mathapp.data.model

data class StudentResult(
    val uid: String = "",
    val nombre: String = "",
    val puntuacion: Int = 0,
    val grupo: String = ""
)
