package com.obberex.mathapp.data.model

/**
 * Participante con su grupo, puntuación y progreso.
 */
data class Participant(
    val uid: String = "",
    val name: String = "",
    val groupIndex: Int = 0,
    val finished: Boolean = false,
    val score: Int = 0,
    val currentQuestionIndex: Int = 0
)
