/*
 * Immutable snapshot of a test screen's state. Every field has a default, so a bare TestUiState()
 * means loading, on the first problem, with zero score and no participants. Changes are made by
 * copying the instance with new field values.
 */
package com.obberex.mathapp.ui.viewmodel

import com.obberex.mathapp.data.model.Participant
import com.obberex.mathapp.data.model.TestProblemModel

/**
 * currentProblemIndex is a zero-based index into problems. timeRemaining starts at 1f while
 * timeSeconds starts at 0L. error is null when there is no message.
 */
data class TestUiState(
    val isLoading: Boolean = true,
    val isHost: Boolean = false,
    val problems: List<TestProblemModel> = emptyList(),
    val testTitle: String = "",
    val currentProblemIndex: Int = 0,
    val score: Int = 0,
    val isTransitioning: Boolean = false,
    val isGroupMode: Boolean = false,
    val amILeader: Boolean = true,
    val leaderName: String = "",
    val showFeedback: Boolean = false,
    val lastAnswerCorrect: Boolean = false,
    val correctAnswerText: String = "",
    val selectedAnswer: String = "",
    val isWaitingForOthers: Boolean = false,
    val navigateToRanking: Boolean = false,
    val navigateToHome: Boolean = false,
    val participants: List<Participant> = emptyList(),
    val error: String? = null,
    val sessionId: String = "",
    val sessionLongId: String = "",
    val timeRemaining: Float = 1f,
    val timeSeconds: Long = 0L,
    val isTimeExpired: Boolean = false,
    val isFinished: Boolean = false
)
