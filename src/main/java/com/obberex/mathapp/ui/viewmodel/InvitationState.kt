/*
 * Models an invitation request as idle, loading, succeeded with a code, or failed with a message.
 */
package com.obberex.mathapp.ui.viewmodel

sealed class InvitationState {
    object Idle : InvitationState()
    object Loading : InvitationState()
    data class Success(val code: String) : InvitationState()
    data class Error(val message: String) : InvitationState()
}
