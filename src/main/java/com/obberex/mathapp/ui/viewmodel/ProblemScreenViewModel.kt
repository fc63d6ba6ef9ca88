package com.obberex.mathapp.ui.viewmodel

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obberex.mathapp.R
import com.obberex.mathapp.data.repository.ProblemRepository
import com.obberex.mathapp.data.repository.Result
import com.obberex.mathapp.utils.SoundManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProblemScreenViewModel(savedStateHandle: SavedStateHandle) : ViewModel() {

    // --- Repositório ---
    private val repository = ProblemRepository()

    // --- Estado da UI (StateFlow) ---
    // Usa a data class que definiste separadamente com todos os campos.
    private val _uiState = MutableStateFlow(ProblemScreenUiState())
    val uiState: StateFlow<ProblemScreenUiState> = _uiState.asStateFlow()

    /**
     * Without an id nothing is loaded and the screen goes straight to the error state.
     */
    init {
        // Lê o ID do problema que foi passado através da navegação.
        val problemId: String? = savedStateHandle["problemId"]
        if (problemId != null) {
            loadProblem(problemId)
        } else {
            _uiState.update {
                it.copy(error = "ID de problema no encontrado.", isLoading = false)
            }
        }
    }

    private fun loadProblem(problemId: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }
            when (val result = repository.getProblemById(problemId)) {
                is Result.Success -> {
                    // Ao carregar, define o problema e para o loading.
                    _uiState.update { currentState ->
                        currentState.copy(problem = result.data, isLoading = false)
                    }
                }
                is Result.Error -> {
                    // The exception message may be null, which leaves error null with no problem
                    // loaded.
                    _uiState.update { currentState ->
                        currentState.copy(isLoading = false, error = result.exception.message)
                    }
                }
            }
        }
    }

    /**
     * Chamado quando o utilizador escreve na caixa de texto de um problema INPUT.
     */
    fun onTextAnswerChange(newAnswer: String) {
        // This does not clear isAnswerChecked or isCorrect, so an earlier result stays shown after
        // the answer is edited.
        _uiState.update { it.copy(userTextAnswer = newAnswer) }
    }

    /**
     * Chamado quando o utilizador seleciona uma opção num problema TEST.
     */
    fun onTestAnswerSelect(index: Int) {
        _uiState.update { it.copy(userTestAnswerIndex = index) }
    }

    /**
     * Verifica a resposta do utilizador, com lógica de som.
     */
    fun checkAnswer() {
        // update re-runs this lambda if another update lands first, so everything inside it,
        // including the sound, can repeat. The return exits checkAnswer without changing state
        // when no problem is loaded.
        _uiState.update { currentState ->
            val problem = currentState.problem ?: return

            // An INPUT answer matches after trimming and ignoring case, so " X " counts as "x".
            // Any tipo other than INPUT or TEST is marked incorrect.
            val isCorrect = when (problem.tipo) {
                "INPUT" -> currentState.userTextAnswer.trim().equals(
                    problem.solucionRespuesta.trim(), ignoreCase = true
                )
                "TEST" -> currentState.userTestAnswerIndex == problem.solucionTest
                else -> false
            }


            if (isCorrect) {
                SoundManager.play(R.raw.sucesssound)
            } else {
                SoundManager.play(R.raw.failedsound)
            }

            // Atualiza o estado com os novos campos.
            currentState.copy(
                isAnswerChecked = true, // Marca que a verificação foi feita.
                isCorrect = isCorrect   // Guarda o resultado.
            )
        }
    }

    /**
     * Apaga os campos de resposta para um novo problema.
     */
    fun resetAnswerState() {
        // The problem, loading flag and error are kept. Only the answer fields return to their
        // defaults.
        _uiState.update {
            it.copy(
                userTextAnswer = "",
                userTestAnswerIndex = null,
                isAnswerChecked = false,
                isCorrect = null
            )
        }
    }

    /**
     * Chama onNavigateBack com o ID do problema (só se a resposta foi correta)
     * e um valor booleano, e depois limpa os campos de resposta.
     */
    fun goToNextProblem(onNavigateBack: (problemIdToSolve: String?, shouldKeepProblem: Boolean) -> Unit) {
        // Decide o que fazer com base no resultado da última tentativa.
        val isCorrect = _uiState.value.isCorrect
        // Both values are read before resetAnswerState clears isCorrect.
        val problemId = _uiState.value.problem?.id

        // Correct returns the id and keeps the problem. Wrong returns no id and drops it.
        // Unchecked returns no id but keeps it. The answer fields are cleared after the callback
        // returns.
        when(isCorrect) {
            true -> {
                // Acertaste! Envia o ID deste problema.
                onNavigateBack(problemId, true)
            }
            false -> {
                // Erraste!
                onNavigateBack(null, false)
            }
            null -> {
                // Não verificou.
                onNavigateBack(null, true)
            }
        }
        // Limpa os campos da UI para a próxima sessão/problema.
        resetAnswerState()
    }
}
