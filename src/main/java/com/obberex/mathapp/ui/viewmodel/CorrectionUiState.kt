/*
 * Immutable snapshot of the correction screen: loading, success and error flags plus student, date
 * and problem details, with images as Base64 strings.
 */
package com.obberex.mathapp.ui.viewmodel

data class CorrectionUiState(
    val isLoading: Boolean = true,
    val studentName: String = "",
    val studentPhotoBase64: String? = null,
    val dateStr: String = "",
    val problemTitle: String = "",
    val problemStatement: String = "",
    val problemImageBase64: String? = null,
    val submissionImageBase64: String? = null,
    val isSuccess: Boolean = false,
    val error: String? = null
)
