/*
 * Drives a screen where the user picks problems for a test. It loads every problem once, restores
 * any earlier selection from TestCreationFlowState, and keeps four filter flows: search text,
 * course, topic and only-selected. A combined flow joins the loaded problems, those filters and
 * the UI state, drops IMAGE problems, and writes the result back into the UI state, split into the
 * current user's problems and everyone else's. Event handlers change the filter flows or the
 * selected id set, and onConfirmSelection reads the ids out.
 */
package com.obberex.mathapp.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obberex.mathapp.data.model.Course
import com.obberex.mathapp.data.model.ProblemModel
import com.obberex.mathapp.data.model.Topic
import com.obberex.mathapp.data.repository.ProblemRepository
import com.obberex.mathapp.data.repository.Result
import com.obberex.mathapp.data.repository.UserRepository
import com.obberex.mathapp.utils.TestCreationFlowState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SelectTestProblemsViewModel : ViewModel() {
    private val repository = ProblemRepository()
    private val userRepository = UserRepository() // Para obtener current user ID
    private val _uiState = MutableStateFlow(SelectProblemsUiState())
    val uiState: StateFlow<SelectProblemsUiState> = _uiState.asStateFlow()

    private val _searchText = MutableStateFlow("")
    val searchText: StateFlow<String> = _searchText.asStateFlow()
    private val _selectedCourse = MutableStateFlow<Course?>(null)
    val selectedCourse: StateFlow<Course?> = _selectedCourse.asStateFlow()
    private val _selectedTopic = MutableStateFlow<Topic?>(null)
    val selectedTopic: StateFlow<Topic?> = _selectedTopic.asStateFlow()
    private val _showOnlySelected = MutableStateFlow(false)
    val showOnlySelected: StateFlow<Boolean> = _showOnlySelected.asStateFlow()

    private val _allProblems = MutableStateFlow<List<ProblemModel>>(emptyList())

    /**
     * This getter is read again on each emission. If the id is null, mine holds only problems
     * whose idCreador equals null.
     */
    private val currentUserUid: String? get() = userRepository.getUserId()

    init {
        loadProblems()
        // Restaurar selección previa si existe
        val prev = TestCreationFlowState.selectedProblemIds.toSet()
        if (prev.isNotEmpty()) {
            // This runs before the collector is launched, so the first combined state already
            // carries the restored set.
            _uiState.update { it.copy(selectedProblemIds = prev) }
        }
        val filters = combine(
            _searchText, _selectedCourse, _selectedTopic, _showOnlySelected
        ) { search, course, topic, onlySelected ->
            // Almacenamos los filtros que necesitaremos
            FilterData(search, course, topic, onlySelected)
        }
        viewModelScope.launch {
            // _uiState is both an input and the output, so each update below re-triggers this
            // combine. StateFlow skips a value equal to its current one, so the cycle stops once
            // the copied state compares equal.
            combine(
                _allProblems,
                filters,
                _uiState
            ) { problems, f, state ->
                // Excluir los problemas de tipo IMAGE
                var filtered = problems.filter { it.tipo != "IMAGE" }
                // Aplicar "solo seleccionados"
                if (f.showOnlySelected) {
                    // Ids are matched against the state's set, so unticking a problem while this
                    // filter is on removes it from the lists at once.
                    filtered = filtered.filter { state.selectedProblemIds.contains(it.id) }
                }
                // Filtrar por curso
                if (f.course != null) {
                    filtered = filtered.filter { it.curso == f.course.name }
                }
                // Filtrar por tópico (y consistencia con curso)
                f.topic?.let { topic ->
                    if (f.course == null || topic.course == f.course) {
                        filtered = filtered.filter { it.tema == topic.name }
                    }
                }
                // Filtrar por texto de búsqueda
                if (f.searchText.isNotBlank()) {
                    // Text made only of spaces skips this step. Otherwise a problem matches when
                    // its title or statement contains the text, ignoring case.
                    filtered = filtered.filter {
                        it.titulo.contains(f.searchText, ignoreCase = true) ||
                                it.enunciado.contains(f.searchText, ignoreCase = true)
                    }
                }
                // The ids are passed along so the collector writes back the same set this pass
                // filtered with.
                Triple(filtered, f, state.selectedProblemIds)
            }.collect { (filteredProblems, f, selectedIds) ->
                // Clasificar en "mis problemas" vs "otros"
                val uid = currentUserUid
                val mine = filteredProblems.filter { it.idCreador == uid }
                val others = filteredProblems.filter { it.idCreador != uid }

                _uiState.update {
                    it.copy(
                        myProblems = mine,
                        otherProblems = others,
                        selectedProblemIds = selectedIds,
                        selectedCourse = f.course,
                        selectedTopic = f.topic,
                        showOnlySelected = f.showOnlySelected
                    )
                }
            }
        }
    }

    private fun loadProblems() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }
            when (val result = repository.getAllProblems()) {
                is Result.Success -> {
                    _allProblems.value = result.data
                    _uiState.update { it.copy(isLoading = false, error = null) }
                }
                is Result.Error -> {
                    // _allProblems keeps its previous value, empty on the first load, so the lists
                    // stay unchanged and only the message is shown.
                    _uiState.update { it.copy(isLoading = false, error = "No se pudieron cargar los problemas") }
                }
            }
        }
    }

    // Manejador de eventos
    fun toggleProblemSelection(problemId: String) {
        _uiState.update {
            // A fresh set is built so the copied state differs from the old one and StateFlow
            // emits it. A present id is removed, and an absent one is added.
            val newSet = it.selectedProblemIds.toMutableSet()
            if (newSet.contains(problemId)) newSet.remove(problemId)
            else newSet.add(problemId)
            it.copy(selectedProblemIds = newSet)
        }
    }

    fun onConfirmSelection(): List<String> {
        return _uiState.value.selectedProblemIds.toList()
    }

    fun onSearchTextChanged(text: String) {
        _searchText.value = text
    }

    fun onCourseSelected(course: Course?) {
        // Choosing a course keeps the topic only if it belongs to that course. Clearing the course
        // also clears the topic.
        _selectedCourse.value = course
        // Si el tópico previo no coincide con el nuevo curso, resetearlo
        if (course != null && _selectedTopic.value != null &&
            _selectedTopic.value!!.course != course) {
            _selectedTopic.value = null
        } else if (course == null) {
            _selectedTopic.value = null
        }
    }

    fun onTopicSelected(topic: Topic?) {
        // A non-null topic forces its own course. Passing null clears only the topic and leaves
        // the course as it was.
        _selectedTopic.value = topic
        // Si el curso previo no coincide (edge case), ajustarlo
        if (topic != null && _selectedCourse.value != topic.course) {
            _selectedCourse.value = topic.course
        }
    }

    fun toggleShowOnlySelected() {
        _showOnlySelected.value = !_showOnlySelected.value
        // The state is written directly so the flag shows at once. The collector later writes the
        // same value when the combine recomputes.
        _uiState.update { it.copy(showOnlySelected = _showOnlySelected.value) }
    }
}
