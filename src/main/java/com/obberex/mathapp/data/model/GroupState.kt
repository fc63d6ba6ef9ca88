/*
 * Per-group progress whose defaults describe an unfinished group with zero score.
 */
package com.obberex.mathapp.data.model

data class GroupState(
    val groupIndex: Int = 0,
    val currentProblemIndex: Int = 0,
    val score: Int = 0,
    val finished: Boolean = false,
    val correctCount: Int = 0
)
