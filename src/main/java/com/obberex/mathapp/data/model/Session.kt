/*
 * Describes a hosted test session: its join code, test, status, group size and round.
 */
package com.obberex.mathapp.data.model

/**
 * By default a Session is WAITING at round 0 with groups of one.
 */
data class Session(
    val id: String = "",
    val code: String = "",
    val hostId: String = "",
    val testId: String = "",
    val testTitle: String = "",
    val status: SessionStatus = SessionStatus.WAITING,
    val groupSize: Int = 1,
    val currentRound: Int = 0,
    val randomGroups: Boolean = false
)
