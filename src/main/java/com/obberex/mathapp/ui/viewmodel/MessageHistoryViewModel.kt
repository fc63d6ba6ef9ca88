/*
 * Loads the teacher's sent-message history and the names of its recipients. loadHistory runs at
 * construction and can be called again: it clears the error, raises isLoading and fetches messages
 * through TeacherRepository. It then hands the distinct recipient ids of every message to
 * fetchSpecificStudentNames, which asks UserRepository for an id-to-name map. isLoading drops only
 * after both lookups finish, because the name lookup suspends inside the same coroutine.
 */
package com.obberex.mathapp.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obberex.mathapp.data.model.SentMessage
import com.obberex.mathapp.data.repository.Result
import com.obberex.mathapp.data.repository.TeacherRepository
import com.obberex.mathapp.data.repository.UserRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MessageHistoryViewModel(
    private val repository: TeacherRepository = TeacherRepository(),
    private val userRepository: UserRepository = UserRepository()
) : ViewModel() {

    private val _messages = MutableStateFlow<List<SentMessage>>(emptyList())
    val messages: StateFlow<List<SentMessage>> = _messages.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _error.asStateFlow()

    private val _studentNamesMap = MutableStateFlow<Map<String, String>>(emptyMap())
    val studentNamesMap: StateFlow<Map<String, String>> = _studentNamesMap.asStateFlow()

    init {
        loadHistory()
    }

    fun loadHistory() {
        _isLoading.value = true
        _error.value = null

        viewModelScope.launch {
            when (val result = repository.getSentMessagesHistory()) {
                is Result.Success -> {
                    val loadedMessages = result.data
                    _messages.value = loadedMessages
                    
                    // Recolectar todos los IDs de destinatarios de TODOS los mensajes
                    val allRecipientIds = loadedMessages
                        .flatMap { it.recipientIds }
                        .distinct()
                    
                    // Messages with recipients [a, b] and [b, c] give [a, b, c]. When there are no
                    // recipients, the name lookup is skipped and the previous map stays.
                    if (allRecipientIds.isNotEmpty()) {
                        fetchSpecificStudentNames(allRecipientIds)
                    }
                }
                is Result.Error -> {
                    val errorMsg = result.exception.message ?: "Error desconocido"
                    // On failure, the previously loaded message list is kept and only errorMessage
                    // changes.
                    _error.value = errorMsg
                    println("DEBUG ERROR: $errorMsg")
                }
            }
            _isLoading.value = false
        }
    }

    private suspend fun fetchSpecificStudentNames(ids: List<String>) {
        when (val result = userRepository.getStudentsNamesByIds(ids)) {
            is Result.Success -> {
                _studentNamesMap.value = result.data
            }
            is Result.Error -> {
                // A failed name lookup keeps the messages on screen, leaves the earlier name map
                // unchanged and sets no error.
                println("Error cargando nombres parciales: ${result.exception.message}")
            }
        }
    }
}
