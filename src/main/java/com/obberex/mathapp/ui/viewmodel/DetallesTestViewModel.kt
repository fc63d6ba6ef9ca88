package com.obberex.mathapp.ui.viewmodel

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obberex.mathapp.data.repository.Result
import com.obberex.mathapp.data.repository.TestRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel para la pantalla de "Detalles del Test".
 *
 * La lógica de carga de datos está abstraída en el TestRepository.
 * Maneja los estados de Carga, Éxito y Error de forma reactiva.
 */
class DetallesTestViewModel(
    savedStateHandle: SavedStateHandle
) : ViewModel() {

    private val repository = TestRepository()

    // Obtenemos el ID desde los argumentos que pasamos en la navegación; es obligatorio para esta pantalla.
    private val testId: String = savedStateHandle.get<String>("testId")!!

    private val _uiState = MutableStateFlow(DetallesTestUiState())
    val uiState: StateFlow<DetallesTestUiState> = _uiState.asStateFlow()

    init {
        loadTestDetails()
    }

    /**
     * The game data is only requested after the test metadata loads. Either failure ends loading
     * with an error.
     */
    private fun loadTestDetails() {
        viewModelScope.launch {
            // The initial state is already loading. This also covers any later call.
            _uiState.update { it.copy(isLoading = true) }

            // 1. Cargar metadatos del test (título, descripción, etc.)
            when (val testResult = repository.getTestById(testId)) {
                is Result.Success -> {
                    val test = testResult.data

                    // 2. Si los metadatos se cargan bien, cargar el contenido interactivo (gameData)
                    when (val gameDataResult = repository.loadGameData(testId)) {
                        is Result.Success -> {
                            _uiState.update {
                                it.copy(
                                    isLoading = false,
                                    test = test,
                                    problems = gameDataResult.data
                                )
                            }
                        }
                        is Result.Error -> {
                            // On this path the test stays null even though its metadata loaded, so
                            // no partial details are shown.
                            _uiState.update {
                                it.copy(
                                    isLoading = false,
                                    error = "Error cargando problemas: ${gameDataResult.exception.message}"
                                )
                            }
                        }
                    }
                }
                is Result.Error -> {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            error = "Error cargando test: ${testResult.exception.message}"
                        )
                    }
                }
            }
        }
    }
}
