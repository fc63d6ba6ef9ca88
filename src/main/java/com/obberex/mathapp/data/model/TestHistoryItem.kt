/*
 * Records one test result: hits, misses, total questions, score, elapsed seconds and per-topic
 * TopicResult entries, all defaulting to zero or empty.
 */
package com.obberex.mathapp.data.model

data class TestHistoryItem(
    val id: String = "",
    val testTitulo: String = "",
    val fecha: String = "",
    val aciertos: Int = 0,
    val fallos: Int = 0,
    val totalPreguntas: Int = 0,
    val puntuacion: Int = 0,
    val tiempoSegundos: Long = 0L,
    val resultadosPorTema: List<TopicResult> = listOf()
)
