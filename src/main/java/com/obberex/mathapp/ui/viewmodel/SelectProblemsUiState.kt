/*
 * Immutable state for a problem-picking screen: two problem lists, the chosen problem ids,
 * optional course and topic filters, an error text and a show-only-selected toggle.
 */
package com.obberex.mathapp.ui.viewmodel

import com.obberex.mathapp.data.model.Course
import com.obberex.mathapp.data.model.ProblemModel
import com.obberex.mathapp.data.model.Topic

/**
 * The defaults describe the state before data arrives: loading, with nothing listed, selected or
 * filtered.
 */
data class SelectProblemsUiState(
    val isLoading: Boolean = true,
    val myProblems: List<ProblemModel> = emptyList(),
    val otherProblems: List<ProblemModel> = emptyList(),
    val selectedProblemIds: Set<String> = emptySet(),
    val error: String? = null,
    val selectedCourse: Course? = null,
    val selectedTopic: Topic? = null,
    val showOnlySelected: Boolean = false
)
