/*
 * Backs a form for creating or editing a math problem, keeping every field in one StateFlow that
 * each event handler updates and then revalidates. The constructor reads a route argument: with an
 * id, it loads the stored problem through ProblemRepository and pre-fills the form. Unless the
 * cloning flag is true, it also remembers that id, so saving updates that problem instead of
 * creating a new one. saveProblem sends the form to create or update, each checking the validity
 * flag first and reporting progress through saveStatus. Creating needs a signed-in Firebase user
 * and empties the form on success.
 */
package com.obberex.mathapp.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.obberex.mathapp.data.model.Course
import com.obberex.mathapp.data.model.ProblemFormState
import com.obberex.mathapp.data.model.ProblemType
import com.obberex.mathapp.data.model.TestOption
import com.obberex.mathapp.data.model.Topic
import com.obberex.mathapp.data.repository.ProblemRepository
import com.obberex.mathapp.data.repository.Result
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CreateProblemViewModel(
    application: Application,
    private val savedStateHandle: SavedStateHandle
) : AndroidViewModel(application) {

    /**
     * Holds the form fields together with isFormValid; isFormValid is recomputed only by
     * validateForm, so any new mutator must call it after changing fields.
     */
    private val _state = MutableStateFlow(ProblemFormState())
    val state: StateFlow<ProblemFormState> = _state.asStateFlow()

    private val repository = ProblemRepository()
    private val auth = FirebaseAuth.getInstance()
    /**
     * Handed to the repository on save so it can read the content behind the selected image URI.
     */
    private val contentResolver = application.contentResolver

    /**
     * Shared by loading and saving: Loading covers the initial fetch as well as a save, and Error
     * is also set by a failed load or an invalid form.
     */
    private val _saveStatus = MutableStateFlow(SaveStatus.Idle)
    val saveStatus: StateFlow<SaveStatus> = _saveStatus.asStateFlow()

    // --- Para saber si estamos editando o creando ---
    private val _isEditing = MutableStateFlow(false)
    val isEditing: StateFlow<Boolean> = _isEditing.asStateFlow()

    // Lista completa de temas para filtrar por curso
    private val allTopics = Topic.entries

    // Variable para guardar el ID si estamos editando
    private var editingProblemId: String? = null

    enum class SaveStatus { Idle, Loading, Success, Error }

    init {
        // --- ESTO CAPTURA EL ARGUMENTO DE LA RUTA ---
        val problemId: String? = savedStateHandle["problemId"]
        // A missing or blank id means a new problem is being created. A clone loads the problem
        // but is saved as a new problem of the user's.
        if (!problemId.isNullOrBlank()) {
            // get returns null when the flag is absent, so only an explicit true counts as
            // cloning; a clone still loads the data but leaves editingProblemId null, so
            // saveProblem creates a new problem.
            if (savedStateHandle.get<Boolean>("isCloning") != true) {
                editingProblemId = problemId
                _isEditing.value = true
            }
            loadProblemForEditing(problemId)
        }
    }

    // --- Carga los datos del problema si se está editando ---
    private fun loadProblemForEditing(problemId: String) {
        viewModelScope.launch {
            _saveStatus.value = SaveStatus.Loading
            when (val result = repository.getProblemById(problemId)) {
                is Result.Success -> {
                    val problem = result.data

                    // Pre-llena el estado con los datos cargados
                    _state.update {
                        it.copy(
                            title = problem.titulo,
                            description = problem.enunciado,
                            type = ProblemType.valueOf(problem.tipo),
                            course = Course.valueOf(problem.curso),
                            topic = Topic.valueOf(problem.tema),
                            expectedAnswer = problem.solucionRespuesta,
                            testOptions = problem.opciones.mapIndexed { index, option ->
                                TestOption(
                                    id = index + 1,
                                    text = option,
                                    isCorrect = index == problem.solucionTest
                                )
                            },
                            existingImageBase64 = problem.imagenDescriptiva,
                        )
                    }
                    // Loaded values skip the handlers, so validity is recomputed here before the
                    // status goes back to Idle.
                    validateForm()
                    _saveStatus.value = SaveStatus.Idle
                }
                is Result.Error -> {
                    // Manejar error al cargar
                    _saveStatus.value = SaveStatus.Error
                }
            }
        }
    }

    // --- MANEJADORES DE EVENTOS ---
    fun onTitleChange(newTitle: String) {
        _state.update { it.copy(title = newTitle) }
        validateForm()
    }

    fun onDescriptionChange(newDescription: String) {
        _state.update { it.copy(description = newDescription) }
        validateForm()
    }

    fun onAnswerChange(newAnswer: String) {
        _state.update { it.copy(expectedAnswer = newAnswer) }
        validateForm()
    }

    fun onTypeSelected(newType: ProblemType) {
        // Only TEST and INPUT keep the typed answer; switching to any other type, such as IMAGE,
        // clears it.
        _state.update { it.copy(type = newType, expectedAnswer = if (newType != ProblemType.TEST && newType != ProblemType.INPUT) "" else it.expectedAnswer) }
        validateForm()
    }

    fun onCourseSelected(newCourse: Course) {
        // Resets the topic to the new course's first topic in Topic declaration order, so the
        // selected topic always belongs to the selected course; this expects every course to have
        // at least one topic.
        val firstTopic = getTopicsForCourse(newCourse).first()
        _state.update { it.copy(course = newCourse, topic = firstTopic) }
        validateForm()
    }

    fun onTopicSelected(newTopic: Topic) {
        _state.update { it.copy(topic = newTopic) }
        validateForm()
    }

    /**
     * Keeps the enum declaration order, which decides the default topic in onCourseSelected.
     */
    fun getTopicsForCourse(course: Course): List<Topic> = allTopics.filter { it.course == course }

    fun onImageSelected(uri: String?) {
        // Any new image replaces the stored one.
        _state.update { it.copy(descriptiveImageUri = uri, existingImageBase64 = "") }
        validateForm()
    }

    fun onImageCleared() {
        _state.update { it.copy(descriptiveImageUri = null, existingImageBase64 = "") }
        validateForm()
    }

    fun onOptionTextChange(id: Int, newText: String) {
        _state.update { currentState ->
            val newOptions = currentState.testOptions.map {
                if (it.id == id) it.copy(text = newText) else it
            }
            currentState.copy(testOptions = newOptions)
        }
        validateForm()
    }

    fun onOptionCorrectToggle(id: Int) {
        _state.update { currentState ->
            val newOptions = currentState.testOptions.map {
                // Makes the correct answer exclusive: the toggled id becomes the only correct
                // option, and toggling the already correct one leaves it correct.
                it.copy(isCorrect = it.id == id)
            }
            currentState.copy(testOptions = newOptions)
        }
        validateForm()
    }

    fun addOption() {
        _state.update { currentState ->
            if (currentState.testOptions.size < 5) {
                val newId = (currentState.testOptions.maxOfOrNull { it.id } ?: 0) + 1
                val newOption = TestOption(id = newId)
                currentState.copy(testOptions = currentState.testOptions + newOption)
            } else {
                currentState
            }
        }
        validateForm()
    }

    fun removeOption(id: Int) {
        _state.update { currentState ->
            if (currentState.testOptions.size > 2) {
                val newOptions = currentState.testOptions.filter { it.id != id }
                val wasCorrect = currentState.testOptions.first { it.id == id }.isCorrect
                val finalOptions = if (wasCorrect) newOptions.map { it.copy(isCorrect = false) } else newOptions
                currentState.copy(testOptions = finalOptions)
            } else {
                currentState
            }
        }
        validateForm()
    }

    // --- VALIDACIÓN ---
    private fun validateForm() {
        // Runs inside update, so it sees the latest state, including the change the caller has
        // just applied.
        _state.update { currentState ->
            // 1. Condiciones básicas que siempre aplican
            val basicFieldsValid =
                currentState.title.isNotBlank() && currentState.description.isNotBlank()

            // 2. Condiciones específicas que dependen del TIPO de problema
            val typeSpecificFieldsValid = when (currentState.type) {

                ProblemType.TEST -> {
                    val hasOptions = currentState.testOptions.isNotEmpty()
                    val hasCorrectOption = currentState.testOptions.any { it.isCorrect }
                    val allOptionsAreFilled = currentState.testOptions.all { it.text.isNotBlank() }
                    // A TEST needs at least one option, at least one marked correct, and no option
                    // with blank text.
                    hasOptions && hasCorrectOption && allOptionsAreFilled
                }

                ProblemType.INPUT -> currentState.expectedAnswer.isNotBlank()

                ProblemType.IMAGE -> true // Para las imágenes, no hay campos obligatorios, así que es siempre válido.
            }

            currentState.copy(
                isFormValid = basicFieldsValid && typeSpecificFieldsValid
            )
        }
    }

    // --- DISPATCHER (¿CREAR O ACTUALIZAR?) ---
    fun saveProblem() {
        // Set only in init when editing an existing problem; it stays null when creating or
        // cloning.
        if (editingProblemId != null) {
            updateProblem()
        } else {
            createProblem()
        }
    }

    // --- FUNCIÓN PARA CREAR UN NUEVO PROBLEMA ---
    private fun createProblem() {
        // The form is captured before the coroutine starts, so edits made while the save is
        // running are not sent, and the reset on success discards them.
        val currentState = _state.value
        if (!currentState.isFormValid) {
            _saveStatus.value = SaveStatus.Error
            println("Formulario no válido")
            return
        }
        // Without a signed-in user, the status becomes Error and no coroutine is launched.
        val userId = auth.currentUser?.uid
        if (userId == null) {
            _saveStatus.value = SaveStatus.Error
            println("Error: No se puede crear problema. Usuario no logueado.")
            return
        }
        viewModelScope.launch {
            _saveStatus.value = SaveStatus.Loading
            val result = repository.registerProblem(currentState, userId, contentResolver)
            when (result) {
                is Result.Success -> {
                    _saveStatus.value = SaveStatus.Success
                    println("\uD83D\uDCBE PROBLEMA REGISTRADO CON ID: ${result.data}")
                    // Resetea y vacía el formulario
                    _state.update { ProblemFormState() }
                }
                is Result.Error -> {
                    _saveStatus.value = SaveStatus.Error
                    println("Error al guardar: ${result.exception.message}")
                }
            }
        }
    }

    // --- FUNCIÓN PARA ACTUALIZAR UN PROBLEMA EXISTENTE ---
    private fun updateProblem() {
        val currentState = _state.value
        if (!currentState.isFormValid) {
            _saveStatus.value = SaveStatus.Error
            println("Formulario no válido")
            return
        }

        viewModelScope.launch {
            _saveStatus.value = SaveStatus.Loading
            // The non-null assertion holds because saveProblem checked editingProblemId and
            // nothing sets it back to null.
            val result = repository.updateProblem(editingProblemId!!, currentState, contentResolver)
            when (result) {
                is Result.Success -> {
                    _saveStatus.value = SaveStatus.Success
                    println("\uD83D\uDCBE PROBLEMA ACTUALIZADO")

                    // Limpia la imagen seleccionada localmente
                    _state.update {
                        // Only the local URI is cleared; the other fields stay so the user can
                        // keep editing the same problem.
                        it.copy(descriptiveImageUri = null)
                    }
                }
                is Result.Error -> {
                    _saveStatus.value = SaveStatus.Error
                    println("Error al actualizar: ${result.exception.message}")
                }
            }
        }
    }

    /**
     * StateFlow does not emit a value equal to its current one, so the UI calls this after
     * handling Success or Error; otherwise a second identical result would go unnoticed.
     */
    fun resetSaveStatus() {
        _saveStatus.value = SaveStatus.Idle
    }
}
