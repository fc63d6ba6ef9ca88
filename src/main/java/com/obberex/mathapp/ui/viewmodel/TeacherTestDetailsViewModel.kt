/*
 * Loads one teacher session's report for a details screen and exposes it as a single StateFlow of
 * TestDetailUiState. On construction it reads sessionId from the SavedStateHandle, where it must
 * be present. It then fetches the signed-in teacher's session history, picks out that session and
 * builds score-sorted rows, one per student or one per group. Expanding a row fetches that row's
 * test details once and keeps them in a map keyed by row id. Every state change goes through
 * _uiState.update.
 */
package com.obberex.mathapp.ui.viewmodel

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.obberex.mathapp.data.repository.Result
import com.obberex.mathapp.data.repository.UserRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TeacherTestDetailsViewModel(savedStateHandle: SavedStateHandle) : ViewModel() {

    private val userRepository = UserRepository()
    private val auth = FirebaseAuth.getInstance()
    private val sessionId: String = savedStateHandle.get<String>("sessionId")!!

    private val _uiState = MutableStateFlow(TestDetailUiState())
    val uiState: StateFlow<TestDetailUiState> = _uiState.asStateFlow()

    init {
        loadSessionReport()
    }

    private fun loadSessionReport() {
        // With no signed-in user nothing is launched, so isLoading keeps its default of true.
        val uid = auth.currentUser?.uid ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }
            // Only the sessions returned under limit 50 are searched, and a session outside them
            // ends in the not-found error below.
            when (val result = userRepository.getTeacherSessionHistory(uid, limit = 50)) {
                is Result.Success -> {
                    val foundReport = result.data.find { it.sessionId == sessionId }
                    
                    if (foundReport != null) {
                        // Both branches are sorted by puntuacion, highest first. In group mode,
                        // members scoring 6 and 8 in group A become one row A scoring 8,
                        // identified by the first member's uid.
                        val uiList = if (foundReport.groupMode) {
                            foundReport.resultadosAlumnos.groupBy { it.grupo }.map { (grupo, members) ->
                                StudentResultUi(
                                    id = members.first().uid, // Representative UID
                                    nombreDisplay = grupo,
                                    puntuacion = members.maxOf { it.puntuacion },
                                    esGrupo = true,
                                    miembrosNombres = members.map { it.nombre }
                                )
                            }
                        } else {
                            foundReport.resultadosAlumnos.map { res ->
                                StudentResultUi(
                                    id = res.uid,
                                    nombreDisplay = res.nombre,
                                    puntuacion = res.puntuacion,
                                    esGrupo = false,
                                    miembrosNombres = listOf(res.nombre)
                                )
                            }
                        }.sortedByDescending { it.puntuacion } 

                        _uiState.update { it.copy(
                            isLoading = false, 
                            report = foundReport,
                            studentsUi = uiList
                        ) }
                    } else {
                        _uiState.update { it.copy(isLoading = false, error = "Sesión no encontrada") }
                    }
                }
                is Result.Error -> {
                    // The exception message may be null, which leaves error null while loading
                    // stops.
                    _uiState.update { it.copy(isLoading = false, error = result.exception.message) }
                }
            }
        }
    }

    /**
     * Expande o colapsa un alumno o grupo. Carga su detalle si aún no está cargado.
     */
    fun toggleStudentExpansion(uiId: String) {
        // Only one row is expanded at a time: a different id replaces the current one, and the
        // same id collapses it. Details already in expandedDetails are not fetched again.
        if (_uiState.value.expandedStudentId != uiId) {
            _uiState.update { it.copy(expandedStudentId = uiId) }
            if (!_uiState.value.expandedDetails.containsKey(uiId)) {
                loadStudentDetails(uiId)
            }
            return
        }
        _uiState.update { it.copy(expandedStudentId = null) }
    }

    private fun loadStudentDetails(studentId: String) {
        // The loading flag is set before the coroutine starts, so the row shows loading at once.
        _uiState.update { it.copy(loadingDetails = it.loadingDetails + (studentId to true)) }
        viewModelScope.launch {
            // Busca el detalle con el sessionId y el UID del alumno (o el representativo del grupo).
            when (val result = userRepository.getTestDetails(studentId, sessionId)) {
                is Result.Success -> {
                    _uiState.update { it.copy(
                        expandedDetails = it.expandedDetails + (studentId to result.data),
                        loadingDetails = it.loadingDetails + (studentId to false)
                    ) }
                }
                is Result.Error -> {
                    // A failure stores no detail, so expanding the row again retries the fetch.
                    _uiState.update { it.copy(loadingDetails = it.loadingDetails + (studentId to false)) }
                }
            }
        }
    }
}
