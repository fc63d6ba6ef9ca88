/*
 * Holds a student's or group's display name, score and member names for results.
 */
package com.obberex.mathapp.ui.viewmodel

data class StudentResultUi(
    val id: String,
    val nombreDisplay: String,
    val puntuacion: Int,
    val esGrupo: Boolean,
    val miembrosNombres: List<String> = emptyList()
)
