/*
 * Holds the save progress, success flag and error message for creating a test.
 */
package com.obberex.mathapp.ui.viewmodel

data class CreateTestUiState(
    val isSaving: Boolean = false,
    val saveSuccess: Boolean = false,
    val error: String? = null
)
