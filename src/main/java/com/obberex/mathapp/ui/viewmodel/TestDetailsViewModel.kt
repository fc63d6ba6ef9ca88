/*
 * Loads one test's history entry for a student once, at creation, and exposes it as read-only
 * flows together with loading and error flags. The test id must be in the saved state. The student
 * id may be absent, and then the repository's user id is used. Each load sets loading to true,
 * then stores either the result or an error, and sets loading back to false on every path.
 */
package com.obberex.mathapp.ui.viewmodel

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obberex.mathapp.data.model.TestHistoryItem
import com.obberex.mathapp.data.repository.Result
import com.obberex.mathapp.data.repository.UserRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class TestDetailsViewModel(
    savedStateHandle: SavedStateHandle
) : ViewModel() {

    private val userRepository = UserRepository()
    /**
     * Throws at construction if the saved state has no testId, so navigation must always supply
     * it.
     */
    private val testId: String = checkNotNull(savedStateHandle["testId"])
    private val studentId: String? = savedStateHandle["studentId"]

    private val _testDetails = MutableStateFlow<TestHistoryItem?>(null)
    val testDetails: StateFlow<TestHistoryItem?> = _testDetails.asStateFlow()

    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    init {
        loadTestDetails()
    }

    private fun loadTestDetails() {
        viewModelScope.launch {
            _isLoading.value = true
            // Falls back to the signed-in user when no student was passed in
            val resolvedStudentId = studentId ?: userRepository.getUserId()
            if (resolvedStudentId.isNullOrBlank()) {
                _error.value = "No se pudo identificar al usuario."
                _isLoading.value = false
                return@launch
            }

            // On success any earlier error is cleared. On failure the details are set to null and
            // the exception's message, which may itself be null, becomes the error.
            when (val result = userRepository.getTestDetails(resolvedStudentId, testId)) {
                is Result.Success -> {
                    _testDetails.value = result.data
                    _error.value = null
                }
                is Result.Error -> {
                    _testDetails.value = null
                    _error.value = result.exception.message
                }
            }
            _isLoading.value = false
        }
    }
}
