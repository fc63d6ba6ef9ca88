/*
 * Inbox screen state, starting as loading with no submissions or error.
 */
package com.obberex.mathapp.ui.viewmodel

import com.obberex.mathapp.data.model.InboxSubmission

data class InboxUiState(
    val isLoading: Boolean = true,
    val submissions: List<InboxSubmission> = emptyList(),
    val error: String? = null
)
