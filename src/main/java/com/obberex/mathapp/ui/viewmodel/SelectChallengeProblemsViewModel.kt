/*
 * Loads every problem from ProblemRepository, keeps those whose tipo is "IMAGE", narrows them by
 * course, topic and search text, and publishes the result in CreateChallengeUiState split into the
 * current user's problems and everyone else's. The filter flows and the loaded list feed one
 * combine started in init, so each setter only changes its own flow and the lists refresh by
 * themselves. createDailyChallenge writes a chosen problem to the daily_challenges Firestore
 * collection and reports progress through isSaving, saveSuccess and error, which resetSaveState
 * clears.
 */
package com.obberex.mathapp.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.firestore.FirebaseFirestore
import com.obberex.mathapp.data.model.Course
import com.obberex.mathapp.data.model.ProblemModel
import com.obberex.mathapp.data.model.Topic
import com.obberex.mathapp.data.repository.ProblemRepository
import com.obberex.mathapp.data.repository.Result
import com.obberex.mathapp.data.repository.UserRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SelectChallengeProblemsViewModel : ViewModel() {

    private val repository = ProblemRepository()
    private val userRepository = UserRepository()
    private val db = FirebaseFirestore.getInstance()

    /**
     * The loader, the filter pipeline and the save call all write here through update, so each
     * write copies the latest state instead of replacing it.
     */
    private val _uiState = MutableStateFlow(CreateChallengeUiState())
    val uiState: StateFlow<CreateChallengeUiState> = _uiState.asStateFlow()

    // Filter state
    private val _searchText = MutableStateFlow("")
    val searchText: StateFlow<String> = _searchText.asStateFlow()

    private val _selectedCourse = MutableStateFlow<Course?>(null)
    val selectedCourse: StateFlow<Course?> = _selectedCourse.asStateFlow()

    private val _selectedTopic = MutableStateFlow<Topic?>(null)
    val selectedTopic: StateFlow<Topic?> = _selectedTopic.asStateFlow()

    // All problems loaded once
    private val _allProblems = MutableStateFlow<List<ProblemModel>>(emptyList())

    init {
        loadProblems()

        // StateFlows always hold a value, so this emits at once and again on every filter change.
        val filtersFlow = combine(_searchText, _selectedCourse, _selectedTopic) { search, course, topic ->
            FilterChallengeData(search, course, topic)
        }

        // Initialize filtered lists
        viewModelScope.launch {
            // Re-runs whenever the problem list, any filter or the UI state changes, and carries
            // the current selectedProblemId through so the update below keeps the selection. The
            // error is left as it is, so a load or save error stays shown.
            combine(_allProblems, filtersFlow, _uiState) { all, filters, currentState ->
                // Filter only IMAGE problems
                var imageProblems = all.filter { it.tipo == "IMAGE" }

                // Apply filters
                if (filters.course != null) {
                    // A problem stays only when its curso string equals the course's name exactly,
                    // case included.
                    imageProblems = imageProblems.filter { it.curso == filters.course.name }
                }
                if (filters.topic != null) {
                    // Check if topic belongs to course (if course not null)
                    val topicCourse = filters.topic.course
                    // With course A chosen and a topic of course B, this check fails and the list
                    // stays filtered by A alone.
                    if (filters.course == null || topicCourse == filters.course) {
                         imageProblems = imageProblems.filter { it.tema == filters.topic.name }
                    }
                }
                // Blank text, empty or only spaces, skips this step. Otherwise a problem stays if
                // titulo or enunciado contains the text ignoring case, so "suma" matches "Suma de
                // fracciones".
                if (filters.searchText.isNotBlank()) {
                    imageProblems = imageProblems.filter {
                        it.titulo.contains(filters.searchText, ignoreCase = true) ||
                        it.enunciado.contains(filters.searchText, ignoreCase = true)
                    }
                }

                Triple(imageProblems, filters, currentState.selectedProblemId)
            }.collect { (filtered, filters, selectedId) ->
                 _uiState.update { state ->
                    // Separate problems created by the current user from the rest
                    val myProblems = filtered.filter { it.idCreador == getCurrentUserUid() }
                    // Both lists come from the same filtered list with opposite tests on
                    // idCreador.
                    val otherProblems = filtered.filter { it.idCreador != getCurrentUserUid() }

                    state.copy(
                        myProblems = myProblems,
                        otherProblems = otherProblems,
                        selectedProblemId = selectedId,
                        selectedCourse = filters.course,
                        selectedTopic = filters.topic
                    )
                }
            }
        }
    }

    private fun getCurrentUserUid(): String? {
        return userRepository.getUserId()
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
                    // On failure _allProblems keeps its previous value, which is empty on the
                    // first load, so both lists stay empty while the error is shown.
                    _uiState.update { it.copy(isLoading = false, error = "Error al cargar problemas") }
                }
            }
        }
    }

    fun selectProblem(problemId: String) {
        // Only the id is stored, and the pipeline carries it into every later state.
        _uiState.update { it.copy(selectedProblemId = problemId) }
    }

    fun onSearchTextChanged(text: String) {
        _searchText.value = text
    }

    /**
     * A chosen course keeps the current topic only if that topic belongs to it. Clearing the
     * course also clears the topic.
     */
    fun onCourseSelected(course: Course?) {
        _selectedCourse.value = course
        // If topic selected is not in course, clear it
        if (course != null && _selectedTopic.value != null) {
             val topic = _selectedTopic.value!!
             if (topic.course != course) {
                 _selectedTopic.value = null
             }
        } else if (course == null) {
             _selectedTopic.value = null
        }
    }

    fun onTopicSelected(topic: Topic?) {
        _selectedTopic.value = topic
        // Choosing a topic pulls its course along: a topic of course B picked while A is chosen
        // switches the course to B. The flow is set directly, not through onCourseSelected, so the
        // new topic is not cleared. A null topic leaves the course as it is.
        if (topic != null && _selectedCourse.value != topic.course) {
            _selectedCourse.value = topic.course
        }
    }

    fun createDailyChallenge(problem: ProblemModel, expirationDate: Long) {
        viewModelScope.launch {
            _uiState.update { it.copy(isSaving = true) }

            // timestampPosted comes from the device clock in milliseconds, and expirationDate is
            // stored unchanged.
            val challengeData = hashMapOf(
                "problemId" to problem.id,
                "title" to problem.titulo,
                "description" to problem.enunciado,
                "course" to problem.curso,
                "topic" to problem.tema,
                "timestampPosted" to System.currentTimeMillis(),
                "timestampExpires" to expirationDate,
                "createdBy" to (getCurrentUserUid() ?: ""),
                "isCompleted" to false,
                "isExpired" to false
            )

            // The launch returns once the write is started, and the listeners below update the
            // state later when Firestore answers.
            db.collection("daily_challenges")
                .add(challengeData)
                .addOnSuccessListener {
                    // saveSuccess stays true until resetSaveState clears it.
                    _uiState.update { it.copy(isSaving = false, saveSuccess = true) }
                }
                .addOnFailureListener { e ->
                    _uiState.update { it.copy(isSaving = false, error = e.message ?: "Error al guardar") }
                }
        }
    }

    fun resetSaveState() {
        // This also clears an error set by loadProblems.
        _uiState.update { it.copy(isSaving = false, saveSuccess = false, error = null) }
    }
}
