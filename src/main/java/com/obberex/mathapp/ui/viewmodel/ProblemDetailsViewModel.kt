/*
 * Loads one problem for a details screen and publishes it through a StateFlow, enriched with its
 * creator's name and display labels for course and topic. Construction reads the required
 * "problemId" from SavedStateHandle, and init starts one coroutine that fetches the problem and
 * then the creator's name. If the problem fetch fails, loading stops with an error. A failed name
 * lookup or an unknown course or topic falls back to a default instead.
 */
package com.obberex.mathapp.ui.viewmodel

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obberex.mathapp.data.model.Course
import com.obberex.mathapp.data.model.Topic
import com.obberex.mathapp.data.repository.ProblemRepository
import com.obberex.mathapp.data.repository.Result
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProblemDetailsViewModel(savedStateHandle: SavedStateHandle) : ViewModel() {

    // 1. As variáveis PRIMEIRO
    private val _uiState = MutableStateFlow(ProblemDetailsUiState())
    val uiState: StateFlow<ProblemDetailsUiState> = _uiState.asStateFlow()

    private val repository = ProblemRepository()

    // 2. O ID DEPOIS
    private val problemId: String = savedStateHandle.get<String>("problemId")!!

    /**
     * Initializers run in declaration order, and viewModelScope's main dispatcher can start this
     * coroutine immediately, so _uiState and problemId must already exist here.
     */
    init {
        // 3. O INIT POR ÚLTIMO
        loadProblemDetails()
    }

    private fun loadProblemDetails() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }

            // 1. Buscar o Problema
            val problemResult = repository.getProblemById(problemId)

            if (problemResult is Result.Error) {
                _uiState.update { it.copy(isLoading = false, error = "Problema no encontrado") }
                return@launch
            }

            // Any result other than Error is cast to Success.
            val problem = (problemResult as Result.Success).data

            // 2. Buscar o Nome do Professor
            var professorName = "Nombre Desconocido"
            // A failed name lookup is only printed and keeps the placeholder name.
            val profResult = repository.getProfessorName(problem.idCreador)
            if (profResult is Result.Success) {
                professorName = profResult.data
            } else if (profResult is Result.Error) {
                println("Error al buscar nombre: ${profResult.exception.message}")
            }
            
            // 3. Converter Curso e Tópico (com segurança)
            val courseEnum = try { Course.valueOf(problem.curso) } catch(e: Exception) { null }
            // valueOf needs an exact, case-sensitive constant name; an unknown name throws, which
            // yields null.
            val topicEnum = try { Topic.valueOf(problem.tema) } catch(e: Exception) { null }

            // With no matching enum, the raw stored string is shown as the label.
            val finalCourseName = courseEnum?.label ?: problem.curso
            val finalTopicName = topicEnum?.label ?: problem.tema

            // 4. Sucesso
            _uiState.update {
                it.copy(
                    isLoading = false,
                    problem = problem,
                    creatorName = professorName,
                    cursoLabel = finalCourseName,
                    temaLabel = finalTopicName
                )
            }
        }
    }
}
