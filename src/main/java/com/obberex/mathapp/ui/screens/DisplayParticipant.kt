/*
 * Immutable record of one participant's name, score, finished flag, question index and optional
 * group.
 */
package com.obberex.mathapp.ui.screens

data class DisplayParticipant(
    val name: String,
    val score: Int,
    val finished: Boolean,
    val currentQuestionIndex: Int,
    val groupLabel: String? = null
)
