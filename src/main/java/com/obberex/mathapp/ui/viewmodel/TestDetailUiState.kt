/*
 * Screen state for a session report: rows, per-row details and loading flags keyed by row id, the
 * one expanded row id, and an error message.
 */
package com.obberex.mathapp.ui.viewmodel

import com.obberex.mathapp.data.model.TeacherSessionReport
import com.obberex.mathapp.data.model.TestHistoryItem

data class TestDetailUiState(
    val isLoading: Boolean = true,
    val report: TeacherSessionReport? = null,
    val studentsUi: List<StudentResultUi> = emptyList(),
    val expandedDetails: Map<String, TestHistoryItem> = emptyMap(),
    val loadingDetails: Map<String, Boolean> = emptyMap(),
    val expandedStudentId: String? = null,
    val error: String? = null
)
