/*
 * Sums a user's games and answers, with per-topic TopicStats in porTemas keyed by topic string.
 */
package com.obberex.mathapp.data.model

data class UserStats(
    val totalPartidas: Int = 0,
    val globalAciertos: Int = 0,
    val globalTotalPreguntas: Int = 0,
    val porTemas: Map<String, TopicStats> = emptyMap()
)
