/*
 * Records one submission's challenge title, status string and timestamp, all required.
 */
package com.obberex.mathapp.data.model

data class ChallengeHistoryItem(
    val submissionId: String,
    val challengeTitle: String,
    val status: String,
    val timestamp: Long
)
