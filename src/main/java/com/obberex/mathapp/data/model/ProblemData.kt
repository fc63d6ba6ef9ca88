package com.obberex.mathapp.data.model

/**
 * Devuelve la etiqueta legible del tipo de problema.
 */
fun ProblemType.toLabel(): String = when (this) {
    // With no else branch, every new ProblemType must get a label here.
    ProblemType.TEST  -> "Test"
    ProblemType.INPUT -> "Respuesta Simple"
    ProblemType.IMAGE -> "Respuesta con Imagen"
}

/**
 * Busca un tema por su ID.
 */
fun getTopicById(id: String): Topic? = try { Topic.valueOf(id) } catch (e: IllegalArgumentException) { null }
