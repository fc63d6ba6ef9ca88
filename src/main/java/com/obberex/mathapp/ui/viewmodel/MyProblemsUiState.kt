/*
 * Holds one immutable snapshot of a problems screen. It starts as loading, with both problem lists
 * empty, no error, and no course or topic chosen.
 */
package com.obberex.mathapp.ui.viewmodel

import com.obberex.mathapp.data.model.Course
import com.obberex.mathapp.data.model.ProblemModel
import com.obberex.mathapp.data.model.Topic

data class MyProblemsUiState(
    val isLoading: Boolean = true,
    val myProblems: List<ProblemModel> = emptyList(),
    val otherProblems: List<ProblemModel> = emptyList(),
    val error: String? = null,
    val selectedCourse: Course? = null,
    val selectedTopic: Topic? = null
)
