/*
 * Holds the screen state for one test's details, starting as loading with no test, problems or
 * error.
 */
package com.obberex.mathapp.ui.viewmodel

import com.obberex.mathapp.data.model.ProblemModel
import com.obberex.mathapp.data.model.Test

data class TestDetailsUiState(
    val isLoading: Boolean = true,
    val test: Test? = null,
    val problems: List<ProblemModel> = emptyList(),
    val error: String? = null
)
