/*
 * Holds the state of a screen that lists tests. It downloads all tests through the repository and
 * keeps the raw list in a private flow. A coroutine started at construction recomputes the visible
 * lists whenever the raw list or the UI state changes. It applies the search text, then splits the
 * matches into the current user's tests and everyone else's. Loading, searching and deleting write
 * only to the raw list or to the UI state.
 */
package com.obberex.mathapp.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obberex.mathapp.data.model.Test
import com.obberex.mathapp.data.repository.Result
import com.obberex.mathapp.data.repository.TestRepository
import com.obberex.mathapp.data.repository.UserRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TestListViewModel : ViewModel() {

    private val repository = TestRepository()
    private val userRepository = UserRepository()

    private val _uiState = MutableStateFlow(TestListUiState())
    val uiState: StateFlow<TestListUiState> = _uiState.asStateFlow()

    /**
     * Raw result of the last successful download, empty until one arrives; deletions edit it
     * directly.
     */
    private val _allDownloadedTests = MutableStateFlow<List<Test>>(emptyList())



    init {
        loadTests()
        observeData()
    }

    /**
     * An empty string stands for no signed-in user, which loadTests treats as unauthenticated.
     */
    private fun getCurrentUserId(): String = userRepository.getUserId() ?: ""

    private fun observeData() {
        viewModelScope.launch {
            combine(
                _allDownloadedTests,
                _uiState
            ) { allTests, state ->
                val filtered = if (state.searchText.isBlank()) allTests else allTests.filter {
                    // A blank or whitespace-only query keeps every test; otherwise a title or
                    // description containing the text in any case matches, e.g. "alg" matches
                    // "Algebra".
                    it.titulo.contains(state.searchText, ignoreCase = true) ||
                            it.descripcion.contains(state.searchText, ignoreCase = true)
                }



                // Both lists split the same filtered list, so each match lands in exactly one of
                // them.
                val myTests = filtered.filter { it.id_creador == getCurrentUserId() }

                val otherTests = filtered.filter { it.id_creador != getCurrentUserId() }

                Pair(myTests, otherTests)
            }.collect { (own, others) ->
                _uiState.update { it.copy(myTests = own, otherTests = others) }
            }
        }
    }

    fun loadTests() {
        val uid = getCurrentUserId()
        // With no user the download is skipped and loading is cleared, so the error shows instead
        // of a spinner.
        if (uid.isBlank()) {
            _uiState.update { it.copy(isLoading = false, error = "Usuario no autenticado") }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }
            when (val result = repository.getAllTests()) {
                is Result.Success -> {
                    // Only the raw list is set here; the combining coroutine derives myTests and
                    // otherTests from it.
                    _allDownloadedTests.value = result.data
                    _uiState.update { it.copy(isLoading = false) }
                }
                is Result.Error -> _uiState.update {
                    it.copy(
                        isLoading = false,
                        error = "Error al cargar: ${result.exception.message}"
                    )
                }
            }
        }
    }

    fun deleteTest(testId: String) {
        viewModelScope.launch {
            // Remove locally first; the test is put back in its place if the delete fails.
            val copyRecuperation = _allDownloadedTests.value
            _allDownloadedTests.value = copyRecuperation.filter{it.id != testId}

            when (val result = repository.deleteTest(testId)) {
                is Result.Success -> {
                }
                is Result.Error -> {
                    // Only the test that failed comes back; tests removed meanwhile stay removed.
                    _allDownloadedTests.value = copyRecuperation.filter { test ->
                        test.id == testId || _allDownloadedTests.value.any { it.id == test.id }
                    }

                    _uiState.update { it.copy(error = "No se pudo borrar: ${result.exception.message}") }
                }
            }
        }
    }

    fun onSearchTextChanged(newText: String) {
        // The new search text re-emits the UI state, which makes the combining coroutine filter
        // again.
        _uiState.update { it.copy(searchText = newText) }
    }
}
