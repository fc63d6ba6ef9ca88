/*
 * Holds a test's title, description, creator, problem strings and string-keyed Long time limits,
 * with a default for every field.
 */
package com.obberex.mathapp.data.model

data class Test(
    val id: String = "",
    val titulo: String = "",
    val descripcion: String = "",
    val id_creador: String = "",
    val problemas: List<String> = listOf(),
    val tiemposLimite: Map<String, Long> = mapOf()
)
