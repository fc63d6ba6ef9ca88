/*
 * Holds the test detail screen state, which starts as loading with no test, no problems and no
 * error.
 */
package com.obberex.mathapp.ui.viewmodel

import com.obberex.mathapp.data.model.Test
import com.obberex.mathapp.data.model.TestProblemModel

data class DetallesTestUiState(
    val isLoading: Boolean = true,
    val test: Test? = null,
    val problems: List<TestProblemModel> = emptyList(),
    val error: String? = null
)
