/*
 * Represents a challenge list load as one of three states: loading, a list of challenges, or an
 * error message.
 */
package com.obberex.mathapp.ui.viewmodel

import com.obberex.mathapp.data.model.DailyChallenge

sealed class ChallengeListState {
    object Loading : ChallengeListState()
    data class Success(val challenges: List<DailyChallenge>) : ChallengeListState()
    data class Error(val message: String) : ChallengeListState()
}
