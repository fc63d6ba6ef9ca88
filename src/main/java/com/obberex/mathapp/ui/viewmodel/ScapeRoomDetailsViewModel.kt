/*
 * Loads one scape room history entry for a student when the view model is created, and exposes it
 * with loading and error state as read-only flows. The scape id must come from the saved
 * navigation state. The student id comes from there too, or else from the repository's current
 * user. A success clears the error, while a failure clears the details and publishes the exception
 * message.
 */
package com.obberex.mathapp.ui.viewmodel

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obberex.mathapp.data.model.ScapeRoomHistoryItem
import com.obberex.mathapp.data.repository.Result
import com.obberex.mathapp.data.repository.UserRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ScapeRoomDetailsViewModel(
    savedStateHandle: SavedStateHandle
) : ViewModel() {

    private val userRepository = UserRepository()
    /**
     * checkNotNull throws IllegalStateException during construction if "scapeId" is absent.
     */
    private val scapeId: String = checkNotNull(savedStateHandle["scapeId"])
    private val studentId: String? = savedStateHandle["studentId"]

    private val _scapeDetails = MutableStateFlow<ScapeRoomHistoryItem?>(null)
    val scapeDetails: StateFlow<ScapeRoomHistoryItem?> = _scapeDetails.asStateFlow()

    /**
     * Starts true, so observers see a loading state before the coroutine first runs.
     */
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    init {
        loadScapeDetails()
    }

    private fun loadScapeDetails() {
        viewModelScope.launch {
            _isLoading.value = true
            // A studentId from saved state takes precedence; the repository's user id is used only
            // when it is null.
            val targetStudentId = studentId ?: userRepository.getUserId()
            // Blank ids stop here as well as null ones, so an empty id sets the error without
            // calling the repository.
            if (targetStudentId.isNullOrBlank()) {
                _error.value = "No se pudo identificar al usuario."
                _isLoading.value = false
                return@launch
            }

            when (val result = userRepository.getScapeDetails(targetStudentId, scapeId)) {
                is Result.Success -> {
                    _scapeDetails.value = result.data
                    _error.value = null
                }
                is Result.Error -> {
                    _scapeDetails.value = null
                    // If the exception has no message, error stays null even though the details
                    // were cleared.
                    _error.value = result.exception.message
                }
            }
            _isLoading.value = false
        }
    }
}
