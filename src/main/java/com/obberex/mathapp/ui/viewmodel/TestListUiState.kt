/*
 * Holds the test list screen state: the user's own tests, other tests, loading, error and search
 * text.
 */
package com.obberex.mathapp.ui.viewmodel

import com.obberex.mathapp.data.model.Test

data class TestListUiState(
    val myTests: List<Test> = emptyList(),
    val otherTests: List<Test> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
    val searchText: String = ""
)
