package com.obberex.mathapp.ui.viewmodel

import com.obberex.mathapp.data.model.ProblemModel

/**
 * Estado inmutable que define todo lo que la UI (ProblemDetailsScreen) necesita renderizar.
 */
data class ProblemDetailsUiState(
    val isLoading: Boolean = true,
    val problem: ProblemModel? = null,
    val creatorName: String = "Cargando...",
    val error: String? = null,
    val cursoLabel: String = "",
    val temaLabel: String = ""
)
