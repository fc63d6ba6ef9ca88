/*
 * Holds one problem's statement, type, course, topic, image strings, text answer and option
 * strings.
 */
package com.obberex.mathapp.data.model

/**
 * solucionTest defaults to -1, which is never a valid list index; tiempoLimite is the only mutable
 * field and defaults to 60.
 */
data class TestProblemModel(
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
    val opciones: List<String> = listOf(),
    val solucionTest: Int = -1,
    var tiempoLimite: Long = 60
)
