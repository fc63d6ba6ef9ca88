/*
 * Loads all problems once from a repository, filters them by search text, course and topic, and
 * splits the result into the current user's problems and everyone else's. In init, four state
 * flows are combined: the loaded list and the three user inputs. Any change to one of them reruns
 * the filters and writes a new MyProblemsUiState. loadProblems and deleteProblem only change the
 * master list and the loading and error fields, so the two split lists are always rebuilt by the
 * combine block. The course and topic handlers keep those two selections consistent with each
 * other.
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
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MyProblemsViewModel : ViewModel() {

    // --- Repositorios ---
    private val repository = ProblemRepository()
    private val userRepository = UserRepository()

    // --- Estados (Entrada del Usuario) ---
    private val _searchText = MutableStateFlow("")
    val searchText: StateFlow<String> = _searchText.asStateFlow()

    private val _selectedCourse = MutableStateFlow<Course?>(null)
    val selectedCourse: StateFlow<Course?> = _selectedCourse.asStateFlow()

    private val _selectedTopic = MutableStateFlow<Topic?>(null)
    val selectedTopic: StateFlow<Topic?> = _selectedTopic.asStateFlow()

    /**
     * Master list from the last successful load. It is read only by the combine block, and
     * deleteProblem restores it when a delete fails.
     */
    private val _allProblems = MutableStateFlow<List<ProblemModel>>(emptyList())

    // --- Estado de UI (Salida) ---
    // Un solo StateFlow que representa el estado completo de la pantalla.
    private val _uiState = MutableStateFlow(MyProblemsUiState())
    val uiState: StateFlow<MyProblemsUiState> = _uiState.asStateFlow()

    // --- Lógica de filtrado reactivo ---
    init {
        // Al iniciar el ViewModel, se carga la lista de problemas
        loadProblems()
        // Collection lasts for the ViewModel's lifetime. All four flows start with a value, so an
        // empty result is published before the load finishes.
        viewModelScope.launch {
            combine(
                _allProblems,
                _searchText,
                _selectedCourse,
                _selectedTopic
            ) { allProblems, text, course, topic ->

                var filtered = allProblems

                // Filtros
                if (course != null) {
                    filtered = filtered.filter { it.curso == course.name }
                }
                // The topic filter is skipped when a course is selected and the topic belongs to
                // another course. For example, course A with a topic of course B filters by course
                // only. The selection handlers normally prevent that pair.
                if (topic != null) {
                    val temaAsociado = topic.course
                    if (course == null || temaAsociado == course) {
                        filtered = filtered.filter { it.tema == topic.name }
                    }
                }
                // Blank text such as "  " applies no text filter. Otherwise, a problem matches
                // when its title or statement contains the text, ignoring case.
                if (text.isNotBlank()) {
                    filtered = filtered.filter {
                        it.titulo.contains(text, ignoreCase = true) ||
                                it.enunciado.contains(text, ignoreCase = true)
                    }
                }

                // --- Lógica de UI (Decisión simple) ---
                // El ViewModel obtiene el UID del usuario actual
                val uid = getCurrentUserUid()

                // El VM filtra la lista filtrada
                val my = filtered.filter { it.idCreador == uid }
                // Each filtered problem lands in exactly one of the two lists. The UID is read on
                // every emission, not cached.
                val other = filtered.filter { it.idCreador != uid }

                // El VM actualiza el estado UI único
                _uiState.update { currentUiState ->
                    currentUiState.copy(
                        myProblems = my,
                        otherProblems = other,
                        selectedCourse = course,
                        selectedTopic = topic
                    )
                }

            }.collect()
        }
    }

    private fun getCurrentUserUid() = userRepository.getUserId()

    fun loadProblems() {
        viewModelScope.launch {
            // Also clears any earlier error, including one set by deleteProblem.
            _uiState.update { it.copy(isLoading = true, error = null) }
            when (val result = repository.getAllProblems()) {
                is Result.Success -> {
                    // Assigning the master list triggers the combine block, which rebuilds both
                    // lists.
                    _allProblems.value = result.data
                    _uiState.update { it.copy(isLoading = false) }
                }
                is Result.Error -> {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            error = "No se pudieron cargar los problemas"
                        )
                    }
                }
            }
        }
    }

    fun onSearchTextChanged(text: String) { _searchText.value = text }
    fun onCourseSelected(course: Course?) {
        _selectedCourse.value = course
        // The topic is kept only if it belongs to the new course, and clearing the course also
        // clears the topic.
        if (course != null && _selectedTopic.value != null && _selectedTopic.value!!.course != course) {
            _selectedTopic.value = null
        } else if (course == null) {
            _selectedTopic.value = null
        }
    }
    fun onTopicSelected(topic: Topic?) {
        _selectedTopic.value = topic
        // Choosing a topic switches the course to that topic's course, while passing null leaves
        // the course unchanged.
        if (topic != null && _selectedCourse.value != topic.course) {
            _selectedCourse.value = topic.course
        }
    }

    fun deleteProblem(problemId: String) {

        viewModelScope.launch {
            // Se actualiza 'allProblems' (el "master")
            val current = _allProblems.value
            // The problem is removed from the master list before the repository call. If the call
            // fails, the list captured just before is put back and an error is shown.
            _allProblems.value = current.filterNot { it.id == problemId }

            when (repository.deleteProblem(problemId)) {
                is Result.Success -> {}
                is Result.Error -> {
                    _allProblems.value = current
                    _uiState.update {
                        it.copy(error = "No se pudo borrar el problema")
                    }
                }
            }
        }
    }
}
