package com.obberex.mathapp.ui.viewmodel

import com.obberex.mathapp.data.model.Course
import com.obberex.mathapp.data.model.ProblemModel
import com.obberex.mathapp.data.model.Topic

/**
 * State of challenge creation: the user's own problems, the other problems,
 * the selected problem and the selected course and topic.
 */

data class CreateChallengeUiState(
    val isLoading: Boolean = true,
    val isSaving: Boolean = false,
    val saveSuccess: Boolean = false,

    val myProblems: List<ProblemModel> = emptyList(),
    val otherProblems: List<ProblemModel> = emptyList(),
    val selectedProblemId: String? = null,

    val error: String? = null,

    val selectedCourse: Course? = null,
    val selectedTopic: Topic? = null,
)
