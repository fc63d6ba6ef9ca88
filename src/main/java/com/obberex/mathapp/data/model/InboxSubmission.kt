/*
 * Submission summary with student name and date, where the photo URL may be null.
 */
package com.obberex.mathapp.data.model

data class InboxSubmission(
    val submissionId: String,
    val challengeTitle: String,
    val studentName: String,
    val date: Long,
    val studentPhotoUrl: String? = null
)
