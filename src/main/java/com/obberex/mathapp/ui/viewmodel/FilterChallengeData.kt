package com.obberex.mathapp.ui.viewmodel

import com.obberex.mathapp.data.model.Course
import com.obberex.mathapp.data.model.Topic

/**
 * Visible only inside this file; course and topic may be null.
 */
private data class FilterChallengeData(
    val searchText: String,
    val course: Course?,
    val topic: Topic?
)
