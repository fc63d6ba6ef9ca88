/*
 * Immutable record of one problem's fields, holding text, a list of options and an integer answer
 * field.
 */
package com.obberex.mathapp.data.model

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor, and
 * solucionTest starts at -1.
 */
data class ProblemModel(
    val id: String = "",
    val idCreador: String = "",
    val titulo: String = "",
    val enunciado: String = "",
    val tipo: String = "",
    val curso: String = "",
    val tema: String = "",
    val imagenDescriptiva: String = "",
    val imagenSolucion: String = "",
    val solucionRespuesta: String = "",
    val opciones: List<String> = emptyList(),
    val solucionTest: Int = -1
)
