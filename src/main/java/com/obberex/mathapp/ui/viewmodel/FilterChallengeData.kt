package com.obberex.mathapp.ui.viewmodel

import com.obberex.mathapp.data.model.Course
import com.obberex.mathapp.data.model.Topic

/**
 * Filters of the challenge problem list; course and topic may be null.
 */
data class FilterChallengeData(
    val searchText: String,
    val course: Course?,
    val topic: Topic?
)
