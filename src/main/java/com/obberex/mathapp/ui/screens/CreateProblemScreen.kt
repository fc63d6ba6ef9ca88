/*
 * Builds the form screen for creating or editing a problem, with CreateProblemViewModel holding
 * all form data and doing the save. CreateProblemScreen collects the view model's state, save
 * status and edit flag, and wires each field to a view model handler, so every edit goes into the
 * view model and comes back as new state. The helper composables below show only what they are
 * given and report choices through callbacks; the dropdowns also keep their own open flag. The
 * screen watches the save status: on success it pops back with a refresh flag, on error it shows a
 * snackbar, and in both cases it resets the status.
 */
package com.obberex.mathapp.ui.screens

import android.graphics.BitmapFactory
import android.util.Base64
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.obberex.mathapp.data.model.Course
import com.obberex.mathapp.data.model.ProblemFormState
import com.obberex.mathapp.data.model.ProblemType
import com.obberex.mathapp.data.model.Topic
import com.obberex.mathapp.data.model.toLabel
import com.obberex.mathapp.ui.viewmodel.AppViewModelProvider
import com.obberex.mathapp.ui.viewmodel.CreateProblemViewModel
import com.obberex.mathapp.utils.scaledFont
import kotlinx.coroutines.launch

/**
 * Root composable of the screen. By default the view model is built by
 * AppViewModelProvider.Factory, so callers normally pass only the NavController. The same view
 * model instance backs every field, the image picker and the save button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreateProblemScreen(
    navController: NavController,
    viewModel: CreateProblemViewModel = viewModel(factory = AppViewModelProvider.Factory)
) {
    // Each of the three flows is collected into Compose state, so any change in the view model
    // recomposes the parts of the screen that read it.
    val state by viewModel.state.collectAsState()
    val saveStatus by viewModel.saveStatus.collectAsState()
    val isEditing by viewModel.isEditing.collectAsState()

    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    val localFocusManager = LocalFocusManager.current
    val context = LocalContext.current

    // Opens the system content picker. When it returns, the chosen URI is handed to the view model
    // as a string, or null if the user backed out without picking.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        viewModel.onImageSelected(uri?.toString())
    }

    // Runs again each time saveStatus changes. Both handled branches call resetSaveStatus, which
    // moves the status off Success or Error. Without that reset the key would stay on Error, and a
    // second failure in a row would not show the snackbar again.
    LaunchedEffect(saveStatus) {
        when (saveStatus) {
            CreateProblemViewModel.SaveStatus.Success -> {
                // isEditing is read when the effect starts, so the message matches the mode the
                // screen was in when the save finished.
                val msg = if (isEditing) "Problema actualizado." else "Problema registrado."
                // A toast, unlike this screen's snackbar, stays visible after the pop below.
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                // Sets shouldRefresh on the entry below this one before popping, so that screen
                // can read the flag from its SavedStateHandle and reload. If there is no previous
                // entry, the flag is skipped.
                navController.previousBackStackEntry?.savedStateHandle?.set("shouldRefresh", true)
                viewModel.resetSaveStatus()
                navController.popBackStack()
            }
            CreateProblemViewModel.SaveStatus.Error -> {
                // The snackbar runs in the screen's own scope rather than in the effect.
                // resetSaveStatus just below changes the key, which cancels this effect, and a
                // showSnackbar suspended inside the effect would be cancelled along with it.
                scope.launch {
                    snackbarHostState.showSnackbar(
                        message = "Error al guardar el problema. Revisa todos los campos.",
                        duration = SnackbarDuration.Short
                    )
                }
                viewModel.resetSaveStatus()
            }
            else -> {}
        }
    }

    // The top bar sits inside a Surface that supplies the shadow. The app bar itself is
    // transparent, so the Surface color shows through.
    Scaffold(
        topBar = {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.surface,
                shadowElevation = 3.dp
            ) {
                // The back arrow pops without saving and without setting shouldRefresh.
                TopAppBar(
                    title = {
                        Text(
                            text = if (isEditing) "Editar Problema" else "Registrar Nuevo Problema",
                            fontWeight = FontWeight.Bold
                        )
                    },
                    navigationIcon = {
                        IconButton(onClick = { navController.popBackStack() }) {
                            Icon(Icons.Default.ArrowBack, contentDescription = "Atrás")
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { paddingValues ->

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(scrollState)
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .imePadding()
                // Tocar fuera de los campos quita el foco
                .pointerInput(Unit) {
                    // The gesture detector is keyed on Unit, so it is installed once and keeps the
                    // focus manager captured on first composition.
                    detectTapGestures(onTap = { localFocusManager.clearFocus() })
                },
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // While a save is in progress in edit mode, the whole form is replaced by a centered
            // spinner. In create mode the form stays visible and only the save button shows
            // progress.
            if (saveStatus == CreateProblemViewModel.SaveStatus.Loading && isEditing) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else {
                // Each field shows the value from state and sends edits straight to the view
                // model, so typed text appears only after the view model updates state.
                OutlinedTextField(
                    value = state.title,
                    onValueChange = viewModel::onTitleChange,
                    label = { Text("Título del Problema") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )

                Spacer(Modifier.height(16.dp))

                OutlinedTextField(
                    value = state.description,
                    onValueChange = viewModel::onDescriptionChange,
                    label = { Text("Breve Descripción (Contexto)") },
                    singleLine = false,
                    maxLines = 3,
                    modifier = Modifier.fillMaxWidth()
                )

                Spacer(Modifier.height(16.dp))

                ImageSelector(
                    imageUri = state.descriptiveImageUri,
                    existingImageBase64 = state.existingImageBase64,
                    onImageSelect = { launcher.launch("image/*") },
                    onImageClear = viewModel::onImageCleared
                )

                Spacer(Modifier.height(16.dp))

                Text(
                    "Tipo de problema",
                    fontSize = scaledFont(18),
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier.align(Alignment.Start)
                )
                Spacer(Modifier.height(8.dp))

                // Changing the type here swaps the block that DynamicProblemFields renders just
                // below.
                ProblemTypeSelector(
                    currentType = state.type,
                    onTypeSelected = viewModel::onTypeSelected
                )

                Spacer(Modifier.height(16.dp))

                // type and state.type are the same value here, and the section shown depends on
                // it.
                DynamicProblemFields(type = state.type, state = state, viewModel = viewModel)

                Spacer(Modifier.height(16.dp))

                Text(
                    "Clasificación",
                    fontSize = scaledFont(18),
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier.align(Alignment.Start)
                )
                Spacer(Modifier.height(8.dp))

                // Course.entries lists every Course constant in declaration order, so the dropdown
                // offers all courses.
                CourseSelector(
                    selectedCourse = state.course,
                    onCourseSelected = viewModel::onCourseSelected,
                    allCourses = Course.entries
                )

                Spacer(Modifier.height(16.dp))

                // The topic list is rebuilt from the current course on every recomposition, so
                // picking a new course changes the choices at once. Whether the selected topic is
                // reset is up to onCourseSelected in the view model.
                TopicSelector(
                    selectedTopic = state.topic,
                    onTopicSelected = viewModel::onTopicSelected,
                    availableTopics = viewModel.getTopicsForCourse(state.course),
                    modifier = Modifier.fillMaxWidth()
                )

                Spacer(Modifier.height(24.dp))

                // Saving needs a valid form and no save already running. This also blocks a second
                // tap while the first save is still loading.
                val canSave = state.isFormValid && saveStatus != CreateProblemViewModel.SaveStatus.Loading

                Button(
                    onClick = { viewModel.saveProblem() },
                    enabled = canSave,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // While loading, the button shows a small spinner next to a progress label,
                    // and canSave keeps it disabled.
                    if (saveStatus == CreateProblemViewModel.SaveStatus.Loading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            color = MaterialTheme.colorScheme.onPrimary,
                            strokeWidth = 2.dp
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(if (isEditing) "Actualizando..." else "Guardando...")
                    } else {
                        Text(if (isEditing) "Actualizar Problema" else "Guardar Problema")
                    }
                }
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}

/**
 * Dropdown for the course. Only the open flag is kept here. The shown value always comes from
 * selectedCourse, and picking an item reports it and closes the menu.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CourseSelector(
    selectedCourse: Course,
    onCourseSelected: (Course) -> Unit,
    allCourses: List<Course>,
    modifier: Modifier = Modifier
) {
    var expanded by remember { mutableStateOf(false) }

    // Tapping the anchor toggles the menu. onExpandedChange ignores its argument and just flips
    // the flag.
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { expanded = !expanded },
        modifier = modifier.fillMaxWidth()
    ) {
        // The field is read-only and its onValueChange does nothing, so the course can change only
        // through the menu. menuAnchor ties the menu's position and width to this field.
        OutlinedTextField(
            value = selectedCourse.label,
            onValueChange = {},
            readOnly = true,
            label = { Text("Curso") },
            trailingIcon = {
                ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
            },
            modifier = Modifier
                .menuAnchor()
                .fillMaxWidth()
        )

        // Tapping outside closes the menu without calling onCourseSelected.
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            allCourses.forEach { course ->
                DropdownMenuItem(
                    text = { Text(course.label) },
                    onClick = {
                        onCourseSelected(course)
                        expanded = false
                    }
                )
            }
        }
    }
}

/**
 * Works like CourseSelector, but the items come from availableTopics. If that list is empty the
 * menu opens with no entries, and the field still shows selectedTopic's label.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TopicSelector(
    selectedTopic: Topic,
    onTopicSelected: (Topic) -> Unit,
    availableTopics: List<Topic>,
    modifier: Modifier = Modifier
) {
    var expanded by remember { mutableStateOf(false) }

    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { expanded = !expanded },
        modifier = modifier
    ) {
        OutlinedTextField(
            value = selectedTopic.label,
            onValueChange = {},
            readOnly = true,
            label = { Text("Tema (Opcional)") },
            trailingIcon = {
                ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
            },
            modifier = Modifier
                .menuAnchor()
                .fillMaxWidth()
        )

        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            availableTopics.forEach { topic ->
                DropdownMenuItem(
                    text = { Text(topic.label) },
                    onClick = {
                        onTopicSelected(topic)
                        expanded = false
                    }
                )
            }
        }
    }
}

/**
 * Card for the optional descriptive image. With no image it shows a pick button. Otherwise it
 * shows a preview or a short text, plus a delete button.
 */
@Composable
fun ImageSelector(
    imageUri: String?,
    existingImageBase64: String,
    onImageSelect: () -> Unit,
    onImageClear: () -> Unit,
    modifier: Modifier = Modifier
) {
    OutlinedCard(
        modifier = modifier.fillMaxWidth(),
        elevation = CardDefaults.outlinedCardElevation()
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "Imagen Descriptiva (Opcional)",
                fontSize = scaledFont(18),
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface
            )
            Spacer(Modifier.height(8.dp))

            // A newly picked URI wins over the stored Base64 image. Example: with imageUri null
            // and a non-blank existingImageBase64, the stored image is used; once a new image is
            // picked, imageUri is set and the stored one is ignored here.
            val currentImageRef = imageUri ?: existingImageBase64

            // Blank covers two cases: no URI with an empty stored string, and a URI that is itself
            // blank.
            if (currentImageRef.isBlank()) {
                OutlinedButton(
                    onClick = onImageSelect,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Seleccionar Imagen (Opcional)")
                }
            } else {
                Column(horizontalAlignment = Alignment.Start) {
                    // Decoding runs again only when currentImageRef changes, not on every
                    // recomposition. Only the stored Base64 image becomes a bitmap. A new URI
                    // yields null and falls through to the text below.
                    val bitmap: androidx.compose.ui.graphics.ImageBitmap? = remember(currentImageRef) {
                        // Lógica para decodificar Base64 (imágenes existentes)
                        if (imageUri == null) {
                            // Any exception while decoding is caught and yields null, whether it
                            // comes from malformed Base64 or from bytes that do not form an image.
                            // The error text is then shown instead of a crash.
                            try {
                                val imageBytes = Base64.decode(existingImageBase64, Base64.DEFAULT)
                                BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size).asImageBitmap()
                            } catch (e: Exception) {
                                null
                            }
                        } else {
                            null
                        }
                    }

                    // Si es una imagen existente (Base64), usamos el `remember` bitmap.
                    if (bitmap != null) {
                        Image(
                            bitmap = bitmap,
                            contentDescription = "Imagen cargada",
                            contentScale = ContentScale.Fit,
                            modifier = Modifier.fillMaxWidth().height(150.dp)
                        )
                    } else {
                        // Only the last 30 characters of the URI are shown. A 60-character content
                        // URI appears as "Nueva imagen: ..." followed by its final 30 characters,
                        // and the text is cut to one line. A stored image that does not decode is
                        // reported as such, since no load is pending.
                        Text(
                            text = if (imageUri != null) "Nueva imagen: ..." + imageUri.takeLast(30) else "No se pudo cargar la imagen.",
                            style = MaterialTheme.typography.bodyMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }

                    Spacer(Modifier.height(8.dp))

                    // Clearing is left to the view model; this button only fires the callback.
                    OutlinedButton(
                        onClick = onImageClear,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Eliminar Imagen")
                    }
                }
            }
        }
    }
}

/**
 * Radio list with one row per ProblemType constant. The selected row follows currentType, so
 * nothing changes until the caller updates it.
 */
@Composable
fun ProblemTypeSelector(
    currentType: ProblemType,
    onTypeSelected: (ProblemType) -> Unit
) {
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start
    ) {
        ProblemType.entries.forEach { type ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { onTypeSelected(type) }
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The row and the radio button report the same type, so tapping the label works
                // too.
                RadioButton(
                    selected = (currentType == type),
                    onClick = { onTypeSelected(type) }
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = type.toLabel(),
                    fontSize = scaledFont(16),
                    color = MaterialTheme.colorScheme.onSurface
                )
            }
        }
    }
}

/**
 * Renders the fields that depend on the problem type and sends every edit to the view model.
 */
@Composable
fun DynamicProblemFields(
    type: ProblemType,
    state: ProblemFormState,
    viewModel: CreateProblemViewModel
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start
    ) {
        when (type) {
            ProblemType.TEST -> {
                Text(
                    "Opciones (Marcar la correcta)",
                    fontSize = scaledFont(18),
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface
                )
                Spacer(Modifier.height(8.dp))

                // Callbacks find options by id, not by list position, so edits and removals still
                // reach the right option after another one is removed. The label uses position:
                // after the first of three options is removed, the former second one is shown as
                // Opción 1.
                state.testOptions.forEachIndexed { index, option ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Whether marking one option clears the others is up to
                        // onOptionCorrectToggle; this button only shows each option's isCorrect
                        // flag.
                        RadioButton(
                            selected = option.isCorrect,
                            onClick = { viewModel.onOptionCorrectToggle(option.id) }
                        )
                        Spacer(Modifier.width(8.dp))

                        OutlinedTextField(
                            value = option.text,
                            onValueChange = { newText -> viewModel.onOptionTextChange(option.id, newText) },
                            label = { Text("Opción ${index + 1}", fontSize = scaledFont(16)) },
                            singleLine = true,
                            modifier = Modifier.weight(1f)
                        )

                        // The delete button appears only when there are more than two options, so
                        // the screen never offers to go below two. Otherwise a 48 dp spacer stands
                        // in its place so the text fields keep a similar width.
                        if (state.testOptions.size > 2) {
                            IconButton(onClick = { viewModel.removeOption(option.id) }) {
                                Icon(
                                    imageVector = Icons.Outlined.Delete,
                                    contentDescription = "Eliminar opción",
                                    tint = MaterialTheme.colorScheme.error
                                )
                            }
                        } else {
                            Spacer(Modifier.width(48.dp))
                        }
                    }
                }

                // Adding is offered only below five options. Example: with four, the button reads
                // Añadir Opción (4/5); after one more is added the size is 5, and the limit
                // message replaces the button.
                if (state.testOptions.size < 5) {
                    TextButton(onClick = { viewModel.addOption() }) {
                        Icon(Icons.Default.Add, contentDescription = "Añadir opción")
                        Spacer(Modifier.width(4.dp))
                        Text("Añadir Opción (${state.testOptions.size}/5)", fontSize = scaledFont(14))
                    }
                } else {
                    Text(
                        "Máximo de 5 opciones alcanzado.",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                        fontSize = scaledFont(14),
                        modifier = Modifier.padding(top = 8.dp)
                    )
                }
            }
            ProblemType.INPUT -> {
                Text(
                    "Solucion",
                    fontSize = scaledFont(18),
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface
                )
                Spacer(Modifier.height(8.dp))
                // INPUT problems take one free-text expected answer, stored as typed.
                OutlinedTextField(
                    value = state.expectedAnswer,
                    onValueChange = { viewModel.onAnswerChange(it) },
                    label = { Text(" Solucion") },
                    placeholder = { Text("Escribe la solucion final (ej: 5/2, sen(x))") },
                    modifier = Modifier.fillMaxWidth()
                )
            }
            // IMAGE problems add no fields in this section.
            ProblemType.IMAGE -> {
            }
        }
    }
}
