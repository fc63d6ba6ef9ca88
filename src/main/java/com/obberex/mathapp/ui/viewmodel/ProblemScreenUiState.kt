package com.obberex.mathapp.ui.viewmodel

import com.obberex.mathapp.data.model.ProblemModel

/**
 * Representa o estado da UI para a [ProblemScreen].
 *
 * @property problem O problema atual a ser resolvido.
 * @property isLoading Indica se o problema está a ser carregado.
 * @property error Mensagem de erro, se ocorrer.
 * @property userTextAnswer A resposta do utilizador para problemas do tipo INPUT.
 * @property userTestAnswerIndex O índice da resposta selecionada para problemas do tipo TEST.
 * @property isAnswerChecked Flag que indica se a resposta do utilizador já foi verificada.
 * @property isCorrect Indica se a resposta foi correta. Nulo se ainda não foi verificada.
 */
data class ProblemScreenUiState(
    val problem: ProblemModel? = null,
    val isLoading: Boolean = true,
    val error: String? = null,

    // --- Campos principais para a UI ---

    // Para problemas de texto (INPUT)
    val userTextAnswer: String = "",

    // Para problemas de múltipla escolha (TEST)
    val userTestAnswerIndex: Int? = null,

    // --- Campos de controlo de estado ---

    val isAnswerChecked: Boolean = false,

    // Nulo = não verificado; true = correto; false = incorreto.
    val isCorrect: Boolean? = null
)
