/*
 * Immutable record of one played round, holding counts, an outcome flag, lists of identifiers and
 * per-key tallies, all with defaults.
 */
package com.obberex.mathapp.data.model

import com.google.firebase.Timestamp

/**
 * The fechaTimestamp default calls Timestamp.now() each time an instance is built without it, so
 * such instances carry their creation time.
 */
data class ScapeRoomHistoryItem(
    val id: String = "",
    val temaJugado: String = "",
    val fechaTimestamp: Timestamp = Timestamp.now(),
    val aciertos: Int = 0,
    val fallos: Int = 0,
    val totalNiveles: Int = 0,
    val fueVictoria: Boolean = false,
    val problemasCorrectos: List<String> = emptyList(),
    val problemasFallados: List<String> = emptyList(),
    val aciertosPorTema: Map<String, Int> = emptyMap(),
    val fallosPorTema: Map<String, Int> = emptyMap()
)
