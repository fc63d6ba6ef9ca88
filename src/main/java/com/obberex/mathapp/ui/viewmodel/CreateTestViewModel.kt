/*
 * Saves a test from the values in TestCreationFlowState, as a new test or as an update of the one
 * being edited. Progress goes out through one StateFlow of CreateTestUiState. saveTest validates
 * the shared flow state, builds a Test, hands it to TestRepository, then sets either saveSuccess
 * or an error message. Earlier screens must fill the flow state first.
 */
package com.obberex.mathapp.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.google.firebase.auth.FirebaseAuth
import com.obberex.mathapp.data.model.Test
import com.obberex.mathapp.data.repository.Result
import com.obberex.mathapp.data.repository.TestRepository
import com.obberex.mathapp.utils.TestCreationFlowState

import java.util.UUID

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CreateTestViewModel : ViewModel() {

    private val repository = TestRepository()
    private val auth: FirebaseAuth = FirebaseAuth.getInstance()

    /**
     * Only this class writes the state, and the UI reads the read-only uiState view.
     */
    private val _uiState = MutableStateFlow(CreateTestUiState())
    val uiState: StateFlow<CreateTestUiState> = _uiState.asStateFlow()

    /**
     * Throws when no user is signed in; inside saveTest that exception is caught and shown as a
     * save error.
     */
    private fun getCurrentUserId(): String {
        return auth.currentUser?.uid ?: throw IllegalStateException("Usuario no autenticado.")
    }


    fun saveTest() {
        viewModelScope.launch {
            _uiState.update { it.copy(isSaving = true, error = null) }

            val title = TestCreationFlowState.tempTitle
            val description = TestCreationFlowState.tempDescription
            val problemIds = TestCreationFlowState.selectedProblemIds

            // The description may be empty, but a blank title or an empty problem list stops the
            // save and resets the isSaving flag set just above.
            if (title.isBlank() || problemIds.isEmpty()) {
                _uiState.update {
                    it.copy(isSaving = false, error = "El Test debe tener un título y al menos un problema.")
                }
                return@launch
            }

            try {
                val result: Result<Unit> = if (TestCreationFlowState.isEditing) {
                    // Editing mode expects editingTestId to be set; if it is null, the !! throws
                    // and the catch reports it.
                    val testId = TestCreationFlowState.editingTestId!!
                    val updatedTest = Test(
                        id = testId,
                        titulo = title.trim(),
                        descripcion = description.trim(),
                        id_creador = getCurrentUserId(),
                        problemas = problemIds,
                        tiemposLimite = TestCreationFlowState.tempTimeLimits
                    )
                    repository.updateTest(updatedTest)
                } else {
                    // New tests get a random UUID string as id; both branches trim title and
                    // description and store the same problem ids and time limits.
                    val newTest = Test(
                        id = UUID.randomUUID().toString(),
                        titulo = title.trim(),
                        descripcion = description.trim(),
                        id_creador = getCurrentUserId(),
                        problemas = problemIds,
                        tiemposLimite = TestCreationFlowState.tempTimeLimits
                    )
                    repository.createTest(newTest)
                }
                // A failed save goes to the catch below like a thrown exception.
                if (result is Result.Error) throw result.exception

                _uiState.update { it.copy(isSaving = false, saveSuccess = true) }

                // Flow state is cleared only when the save succeeded, so a failed save keeps the
                // entered data for a retry.
                TestCreationFlowState.clear()

            } catch (e: Exception) {
                // Any exception, including a rethrown Result.Error, ends saving with its localized
                // message, and the flow state is kept.
                _uiState.update {
                    it.copy(isSaving = false, error = "Error al guardar el Test: ${e.localizedMessage}")
                }
            }
        }
    }
}
