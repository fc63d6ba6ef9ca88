/*
 * Shows the problem list in two sections: the user's own problems and other problems. Each section
 * is read from the view model's uiState, and the search text and course and topic filters are also
 * collected from the view model. Typing and filter choices go to view model methods, and new state
 * comes back through the collected flows. Edit, clone, detail and create open other routes through
 * the NavController. A "shouldRefresh" flag in this back stack entry's saved state makes the
 * screen reload. A delete first stores the chosen problem in local state, and the view model is
 * called only after the confirmation dialog.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.obberex.mathapp.data.model.Course
import com.obberex.mathapp.data.model.ProblemModel
import com.obberex.mathapp.data.model.ProblemType
import com.obberex.mathapp.data.model.Topic
import com.obberex.mathapp.navigation.Screens
import com.obberex.mathapp.ui.theme.AzulPrincipal
import com.obberex.mathapp.ui.theme.GrisTexto
import com.obberex.mathapp.ui.theme.RojoSecundario
import com.obberex.mathapp.ui.viewmodel.AppViewModelProvider
import com.obberex.mathapp.ui.viewmodel.MyProblemsViewModel
import com.obberex.mathapp.utils.MathText
import com.obberex.mathapp.utils.scaledFont
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * The view model comes from the app factory unless a caller passes one. The screen only renders
 * uiState and forwards events, so the grouping into my and other problems, and any filtering, is
 * done outside this function.
 */
@Composable
fun MyProblemsScreen(
    navController: NavController,
    viewModel: MyProblemsViewModel = viewModel(factory = AppViewModelProvider.Factory)
) {
    val listState = rememberLazyListState()
    // The FAB starts expanded with its label shown, and the scroll watcher below collapses it to
    // the icon.
    val isFabExpanded = remember { mutableStateOf(true) }
    val uiState by viewModel.uiState.collectAsState()
    val searchText by viewModel.searchText.collectAsState()
    val selectedCourse by viewModel.selectedCourse.collectAsState()
    val selectedTopic by viewModel.selectedTopic.collectAsState()
    // This flag works as a pair with problemToDelete below. The dialog only appears when the flag
    // is true and a problem is set, and both are reset together on confirm or dismiss.
    val showDeleteDialog = remember { mutableStateOf(false) }
    val problemToDelete = remember { mutableStateOf<ProblemModel?>(null) }
    // This reads the entry that is current at composition. If it is null, savedStateHandle is null
    // and no refresh observer is registered.
    val currentBackStackEntry = navController.currentBackStackEntry
    val savedStateHandle = currentBackStackEntry?.savedStateHandle
    val focusManager = LocalFocusManager.current

    // The effect is keyed on the saved state handle, so it registers the observer once per handle.
    // The back stack entry is passed as the LifecycleOwner, so LiveData delivers only while that
    // entry is at least started, and it drops the observer when the entry is destroyed.
    LaunchedEffect(savedStateHandle) {
        savedStateHandle?.let { handle ->
            val returnObserver = Observer<Boolean> { shouldRefresh ->
                if (shouldRefresh) {
                    // Reloading here means that returning from another screen which set the flag
                    // to true shows fresh data without a manual refresh.
                    viewModel.loadProblems()
                    // The flag is cleared after loading, so the stored value no longer asks for a
                    // refresh. A later delivery of the stored value, for example when the entry
                    // starts again, then does not trigger a second load.
                    handle["shouldRefresh"] = false
                }
            }
            // If the key was never set, the LiveData has no value and the observer is not called
            // until some code writes the key.
            handle.getLiveData<Boolean>("shouldRefresh")
                .observe(currentBackStackEntry as LifecycleOwner, returnObserver)
        }
    }

    // The flow emits true as soon as the list is off its very top. For example, index 0 with
    // offset 0 gives false and the FAB expands, while index 0 with offset 10 px gives true and it
    // collapses. distinctUntilChanged means state is only written on the transition, not on every
    // scroll pixel.
    LaunchedEffect(listState) {
        snapshotFlow { listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0 }
            .distinctUntilChanged()
            .collectLatest { isScrolled -> isFabExpanded.value = !isScrolled }
    }

    // The top bar replaces a standard app bar with a back button and a search field. The FAB
    // always opens a blank creation form, with no problem id.
    Scaffold(
        topBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(
                    onClick = { navController.popBackStack() }
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Volver"
                    )
                }
                // The field shows the view model's searchText, and each keystroke is passed to
                // onSearchTextChanged. The lists below are drawn exactly as they arrive in
                // uiState.
                TextField(
                    value = searchText,
                    onValueChange = { viewModel.onSearchTextChanged(it) },
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 8.dp),
                    placeholder = { Text("Buscar por título...") },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = "Buscar") },
                    singleLine = true,
                    shape = MaterialTheme.shapes.extraLarge,
                    colors = TextFieldDefaults.colors(
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                        disabledIndicatorColor = Color.Transparent,
                        errorIndicatorColor = Color.Transparent
                    )
                )
            }
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                text = { Text(text = "Nuevo problema") },
                icon = { Icon(Icons.Default.Add, contentDescription = "Crear Problema") },
                onClick = { navController.navigate("createProblem") },
                expanded = isFabExpanded.value,
                containerColor = MaterialTheme.colorScheme.primary
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .pointerInput(Unit) {
                    // Tapping empty space in the content clears focus, which takes focus off the
                    // search field and closes the soft keyboard.
                    detectTapGestures(onTap = { focusManager.clearFocus() })
                }
        ) {
            // Filter changes go straight to the view model through method references, and the
            // current selections flow back into the bar.
            FilterBar(
                selectedCourse = selectedCourse,
                onCourseSelected = viewModel::onCourseSelected,
                selectedTopic = selectedTopic,
                onTopicSelected = viewModel::onTopicSelected
            )

            // While loading, the spinner replaces the whole list, so the error card, the sections
            // and the empty message appear only after loading ends.
            if (uiState.isLoading) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 24.dp),
                    state = listState
                ) {
                    // The error card is the first list item, shown above whatever lists uiState
                    // still holds, not instead of them.
                    if (uiState.error != null) {
                        item {
                            Card(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 8.dp),
                                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
                                shape = RoundedCornerShape(8.dp)
                            ) {
                                Text(
                                    text = "Error: ${uiState.error}",
                                    color = MaterialTheme.colorScheme.onErrorContainer,
                                    modifier = Modifier.padding(8.dp)
                                )
                            }
                        }
                    }

                    // The header shows the section count. For example, three own problems give
                    // "Mis Problemas (3)".
                    if (uiState.myProblems.isNotEmpty()) {
                        item {
                            Text(
                                text = "Mis Problemas (${uiState.myProblems.size})",
                                fontWeight = FontWeight.Bold,
                                fontSize = scaledFont(22),
                                color = MaterialTheme.colorScheme.primary,
                                modifier = Modifier.padding(bottom = 8.dp, top = 16.dp)
                            )
                        }

                        // Items are keyed by id. LazyColumn keys must be unique across the whole
                        // list, including ids in both sections.
                        items(items = uiState.myProblems, key = { it.id }) { problem ->
                            ProblemCard(
                                problem = problem,
                                isMyProblem = true,
                                onCardClick = { navigateToDetail(navController, problem) },
                                onEditClick = { navigateToEdit(navController, problem) },
                                onDeleteClick = {
                                    problemToDelete.value = problem
                                    showDeleteDialog.value = true
                                }
                            )
                        }
                    }

                    // The "Otros Problemas" header uses more top padding than the first section,
                    // to separate it from the list above.
                    if (uiState.otherProblems.isNotEmpty()) {
                        item {
                            Text(
                                text = "Otros Problemas (${uiState.otherProblems.size})",
                                fontWeight = FontWeight.Bold,
                                fontSize = scaledFont(22),
                                color = MaterialTheme.colorScheme.primary,
                                modifier = Modifier.padding(top = 24.dp, bottom = 8.dp)
                            )
                        }
                        // For problems that are not the user's, the menu's only action opens the
                        // form as a clone (isCloning = true). Delete is a no-op here because
                        // ProblemCard shows it only when isMyProblem is true.
                        items(items = uiState.otherProblems, key = { it.id }) { problem ->
                            ProblemCard(
                                problem = problem,
                                isMyProblem = false,
                                onCardClick = { navigateToDetail(navController, problem) },
                                onEditClick = { navigateToEdit(navController, problem, isCloning = true) },
                                onDeleteClick = {})
                        }
                    }

                    // The empty state appears only when both sections are empty. Its message
                    // depends only on searchText: an empty search reads as "no problems", while
                    // any search text reads as "no matches", even if course or topic filters
                    // caused the empty result.
                    if (uiState.myProblems.isEmpty() && uiState.otherProblems.isEmpty()) {
                        item {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 32.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                Icon(
                                    Icons.Outlined.Info,
                                    contentDescription = null,
                                    tint = Color.Gray,
                                    modifier = Modifier.size(36.dp)
                                )
                                Text(
                                    text = if (searchText.isEmpty()) "No hay problemas disponibles." else "No se encontraron problemas que coincidan con la búsqueda.",
                                    textAlign = TextAlign.Center,
                                    color = Color.Gray
                                )
                            }
                        }
                    }
                }
            }
        }

        // The dialog reads problemToDelete before clearing it. In onConfirm the delete call uses
        // the id first and only then resets the pair. Reversing that order would make the `!!`
        // throw.
        if (showDeleteDialog.value && problemToDelete.value != null) {
            DeleteConfirmationDialog(
                problemTitle = problemToDelete.value!!.titulo,
                onConfirm = {
                    viewModel.deleteProblem(problemToDelete.value!!.id)
                    showDeleteDialog.value = false
                    problemToDelete.value = null
                },
                onDismiss = {
                    showDeleteDialog.value = false
                    problemToDelete.value = null
                }
            )
        }
    }
}

// Abre los detalles (solo lectura) del problema.
internal fun navigateToDetail(navController: NavController, problem: ProblemModel) {
    // The route is built by Screens.ProblemDetailsScreen from the problem's id alone.
    navController.navigate(Screens.ProblemDetailsScreen.createRoute(problem.id))
}

// Abre el formulario del problema en modo edición, o como copia nueva del usuario si isCloning.
internal fun navigateToEdit(navController: NavController, problem: ProblemModel, isCloning: Boolean = false) {
    // The route carries both values as query arguments. For problem id 42 with isCloning true, the
    // result is "<screen>?problemId=42&isCloning=true". The default of false opens the form in
    // edit mode.
    navController.navigate("${Screens.CreateProblemScreen.screen}?problemId=${problem.id}&isCloning=$isCloning")
}

@Composable
fun FilterBar(
    selectedCourse: Course?,
    onCourseSelected: (Course?) -> Unit,
    selectedTopic: Topic?,
    onTopicSelected: (Topic?) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        FilterDropdown(
            modifier = Modifier.weight(1f),
            label = "Curso",
            selectedValue = selectedCourse?.label ?: "Todos",
            options = Course.entries.map { it.label },
            onOptionSelected = { courseLabel ->
                onCourseSelected(if (courseLabel.isBlank()) null else Course.entries.find { it.label == courseLabel })
            },
            includeAllOption = true
        )
        // The topic options are recomputed only when the course changes. With no course selected,
        // every topic is listed; otherwise only topics whose course equals the selected one
        // appear. The current selectedTopic is shown as it is, even if it does not belong to the
        // new course.
        val availableTopics =
            remember(selectedCourse) { if (selectedCourse == null) Topic.entries.toList() else Topic.entries.filter { it.course == selectedCourse } }
        FilterDropdown(
            modifier = Modifier.weight(1f),
            label = "Tema",
            selectedValue = selectedTopic?.label ?: "Todos",
            options = availableTopics.map { it.label },
            onOptionSelected = { topicLabel ->
                onTopicSelected(if (topicLabel.isBlank()) null else Topic.entries.find { it.label == topicLabel })
            },
            includeAllOption = true
        )
    }
}

@Composable
fun FilterDropdown(
    modifier: Modifier = Modifier,
    label: String,
    selectedValue: String,
    options: List<String>,
    onOptionSelected: (String) -> Unit,
    includeAllOption: Boolean = true
) {
    // The open state is local to each dropdown instance, so the course and topic menus open
    // independently.
    val expanded = remember { mutableStateOf(false) }
    OutlinedButton(
        onClick = { expanded.value = true }, modifier = modifier.height(56.dp)
    ) {
        // maxLines = 1 keeps the button at its fixed 56 dp height even when a long label would
        // wrap.
        Text(
            "$label: $selectedValue",
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = scaledFont(14),
            maxLines = 1
        )
        Spacer(modifier = Modifier.width(8.dp))
        Icon(Icons.Filled.ArrowDropDown, contentDescription = null)
    }
    DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
        if (includeAllOption) {
            DropdownMenuItem(text = { Text("Todos") }, onClick = {
                onOptionSelected("")
                expanded.value = false
            })
            Divider()
        }
        options.forEach { option ->
            DropdownMenuItem(text = { Text(option) }, onClick = {
                onOptionSelected(option)
                expanded.value = false
            })
        }
    }
}

/**
 * The card's callbacks are supplied by the caller. The card only decides which menu entries to
 * show, based on isMyProblem, and renders the answer preview that matches the problem type.
 */
@Composable
fun ProblemCard(
    problem: ProblemModel,
    isMyProblem: Boolean,
    onCardClick: () -> Unit,
    onEditClick: () -> Unit,
    onDeleteClick: () -> Unit
) {
    val isDarkTheme = isSystemInDarkTheme()
    val azulClaro = Color(0xFFE3F2FD)
    // Dark theme uses the primary blue at half opacity, and light theme uses a fixed pale blue.
    val cardColor = if (isDarkTheme) AzulPrincipal.copy(alpha = 0.5f) else azulClaro
    val menuExpanded = remember { mutableStateOf(false) }

    // Convertir tipo string a enum
    val problemType = remember(problem.tipo) {
        // valueOf throws for any string that is not an enum constant name, including a different
        // letter case. Such problems are shown as INPUT.
        try {
            ProblemType.valueOf(problem.tipo)
        } catch (e: Exception) {
            ProblemType.INPUT
        }
    }

    // For TEST problems, the option whose index equals solucionTest gets a check mark. For
    // example, options ["2","4","5"] with solucionTest 1 become ["2","4 ✅","5"]. An index outside
    // the list marks nothing, and other types give null.
    val testAnswers = remember(problemType, problem.opciones, problem.solucionTest) {
        if (problemType == ProblemType.TEST) {
            problem.opciones.mapIndexed { index, text ->
                if (index == problem.solucionTest) "$text ✅" else text
            }
        } else {
            null
        }
    }

    // Tapping anywhere on the card calls onCardClick. The options button inside handles its own
    // taps.
    Card(
        onClick = onCardClick,
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = cardColor),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        Box(modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp), contentAlignment = Alignment.TopStart) {
            // 15% of the width stays free so the text does not run under the options button
            // anchored at the top end.
            Column(modifier = Modifier.fillMaxWidth(0.85f)) {
                Text(
                    text = problem.titulo,
                    fontWeight = FontWeight.Bold,
                    fontSize = scaledFont(18),
                    color = MaterialTheme.colorScheme.onTertiary
                )
                // The statement goes through MathText rather than Text, so math notation in it is
                // rendered by that helper.
                MathText(
                    problem.enunciado,
                    fontSize = scaledFont(16),
                    color = MaterialTheme.colorScheme.onTertiary
                )
                // TEST cards list every option with a small grey bullet, and the correct one
                // carries the mark added above.
                if (problemType == ProblemType.TEST) {
                    testAnswers?.forEach { answer ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                Icons.Filled.Circle,
                                contentDescription = "Circle",
                                modifier = Modifier.size(6.dp),
                                tint = GrisTexto
                            )
                            MathText(answer, color = GrisTexto, fontSize = scaledFont(14))
                        }
                    }
                } else if (problemType == ProblemType.INPUT && problem.solucionRespuesta.isNotBlank()) {
                    // An INPUT problem shows its expected answer only when solucionRespuesta is
                    // not blank. Any other type, or a blank answer, shows no answer line.
                    Text(
                        "Posible Respuesta:  ${problem.solucionRespuesta}",
                        modifier = Modifier.padding(start = 6.dp),
                        color = GrisTexto,
                        fontSize = scaledFont(14)
                    )
                }
            }

            // The user's own problems get edit and delete; other problems only clone.
            Column(modifier = Modifier.align(Alignment.TopEnd)) {
                // The button only opens the menu. The menu is anchored to this Column, so it drops
                // down from the card's top-right corner.
                IconButton(
                    onClick = { menuExpanded.value = true },
                    modifier = Modifier.size(32.dp)
                ) {
                    Icon(Icons.Filled.MoreVert, contentDescription = "Más Opciones")
                }

                DropdownMenu(
                    expanded = menuExpanded.value,
                    onDismissRequest = { menuExpanded.value = false }) {
                    // The label depends on ownership, but the action is always onEditClick. The
                    // caller decides whether that edits the problem or clones it.
                    DropdownMenuItem(text = { Text(if (isMyProblem) "Editar" else "Clonar") }, onClick = {
                        onEditClick()
                        menuExpanded.value = false
                    })
                    // Delete is offered only for the user's own problems and is drawn in the error
                    // color. Each entry closes the menu after running its callback.
                    if (isMyProblem) DropdownMenuItem(
                        text = { Text("Borrar") },
                        onClick = {
                            onDeleteClick()
                            menuExpanded.value = false
                        },
                        colors = MenuDefaults.itemColors(textColor = MaterialTheme.colorScheme.error)
                    )
                }
            }
        }
    }
}

/**
 * The dialog has no state of its own; the caller decides when it is shown. A tap outside, Back,
 * and "Cancelar" all call onDismiss, and only "Borrar" calls onConfirm.
 */
@Composable
fun DeleteConfirmationDialog(
    problemTitle: String, onConfirm: () -> Unit, onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss, confirmButton = {
            Button(
                onClick = onConfirm,
                colors = ButtonDefaults.buttonColors(containerColor = RojoSecundario)
            ) { Text("Borrar") }
        }, dismissButton = {
            OutlinedButton(onClick = onDismiss) { Text("Cancelar") }
        }, title = { Text("Confirmar Borrado") }, text = {
            Text("¿Estás seguro de que quieres borrar el problema \"$problemTitle\"? Esta acción no se puede deshacer.")
        })
}
