/*
 * Tallies correct answers against the number of questions asked for one topic.
 */
package com.obberex.mathapp.data.model

data class TopicStats(
    val aciertos: Int = 0,
    val totalPreguntas: Int = 0
) {
    /**
     * Zero questions gives 0 rather than NaN, and 3 of 4 gives 75.0.
     */
    val porcentaje: Float get() = if (totalPreguntas > 0) (aciertos.toFloat() / totalPreguntas) * 100 else 0f
}
