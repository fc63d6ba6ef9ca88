/*
 * Every field has a default, so the class has a no-argument constructor.
 */
package com.obberex.mathapp.data.model

/**
 * isExpired is a stored flag, not computed from timestampExpires.
 */
data class DailyChallenge(
    val id: String = "",
    val problemId: String = "",
    val title: String = "",
    val description: String = "",
    val course: String = "",
    val topic: String = "",
    val timestampPosted: Long = 0L,
    val timestampExpires: Long = 0L,
    val createdBy: String = "",
    val isExpired: Boolean = false,
    val isCompleted: Boolean = false
)
