package com.obberex.mathapp.ui.viewmodel

import com.obberex.mathapp.data.model.Course
import com.obberex.mathapp.data.model.Topic

/**
 * Data class equality compares all four fields, including showOnlySelected.
 */
data class FilterData(
    val searchText: String,
    val course: Course?,
    val topic: Topic?,
    val showOnlySelected: Boolean
)
