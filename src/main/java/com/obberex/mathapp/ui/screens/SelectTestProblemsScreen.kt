/*
 * Lets the user pick problems for a test being built, with a search field, course and topic
 * filters, a switch to list only the picked problems, and a dialog that sets a time per problem
 * before saving. The screen reads its list and selection from SelectTestProblemsViewModel and
 * sends each card tap to it as a toggle. Saving goes through the floating button and then
 * TimeConfigDialog, whose confirm writes the selected ids and times into TestCreationFlowState and
 * then calls CreateTestViewModel.saveTest. When that view model reports saveSuccess as true, the
 * screen clears the shared flow state and navigates away. The filter bar, dropdown and card
 * composables keep no selection state of their own; they render what they are given and report
 * picks through callbacks.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Divider
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.obberex.mathapp.data.model.Course
import com.obberex.mathapp.data.model.ProblemModel
import com.obberex.mathapp.data.model.ProblemType
import com.obberex.mathapp.data.model.Topic
import com.obberex.mathapp.ui.theme.AzulPrincipal
import com.obberex.mathapp.ui.theme.GrisTexto
import com.obberex.mathapp.ui.theme.RojoSecundario
import com.obberex.mathapp.ui.viewmodel.CreateTestViewModel
import com.obberex.mathapp.ui.viewmodel.SelectTestProblemsViewModel
import com.obberex.mathapp.utils.MathText
import com.obberex.mathapp.utils.TestCreationFlowState
import com.obberex.mathapp.utils.scaledFont
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Combines two view models: SelectTestProblemsViewModel owns the problem lists, the search and
 * filter values and the selection, while CreateTestViewModel performs the save and reports
 * isSaving and saveSuccess. Every value below is collected as state, so a change in either view
 * model recomposes the screen.
 */
@Composable
fun SelectTestProblemsScreen(
    navController: NavController,
    viewModel: SelectTestProblemsViewModel = viewModel(),
    createViewModel: CreateTestViewModel = viewModel()
) {
    val state by viewModel.uiState.collectAsState()
    val createState by createViewModel.uiState.collectAsState()
    val searchText by viewModel.searchText.collectAsState()
    val selectedCourse by viewModel.selectedCourse.collectAsState()
    val selectedTopic by viewModel.selectedTopic.collectAsState()
    val showOnlySelected by viewModel.showOnlySelected.collectAsState()

    // The same list state feeds the LazyColumn and the scroll watcher below, so the watcher sees
    // exactly the scroll position of the visible list.
    val listState = rememberLazyListState()
    // This starts true so the FAB starts expanded, with its label.
    var expanded by remember { mutableStateOf(true) }
    var showConfirmationDialog by remember { mutableStateOf(false) }
    // Held as a MutableState object rather than a delegated var, so it is read and written through
    // .value; true shows TimeConfigDialog after the Scaffold.
    val showTimeConfig = remember { mutableStateOf(false) }
    // Drives the floating button's AnimatedVisibility: with no selected ids the button animates
    // out, and the time dialog cannot be opened.
    val hasSelection = state.selectedProblemIds.isNotEmpty()
    // Used by the tap detector on the content column to drop focus, such as from the search field
    // in the top bar.
    val focusManager = LocalFocusManager.current

    // expanded is true only while the list rests at its very top, meaning index 0 with offset 0.
    // The FAB below shows its label only then and collapses to the icon once the list has been
    // scrolled.
    LaunchedEffect(listState) {
        // snapshotFlow re-runs the check whenever either scroll value changes;
        // distinctUntilChanged lets only true/false switches through, so expanded is written once
        // per crossing of the top. Example: scrolling from item 0 offset 0 to offset 40 emits true
        // once and expanded becomes false; further scrolling emits nothing until the list is back
        // at offset 0.
        snapshotFlow { listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0 }
            .distinctUntilChanged()
            .collectLatest { collapsed -> expanded = !collapsed }
    }

    // Navegar cuando guarda exitosamente
    LaunchedEffect(createState.saveSuccess) {
        // This runs when saveSuccess changes, and only the true value acts. The shared flow state
        // is cleared before navigating so the next test starts empty. The creation steps and the
        // old list leave the back stack, so back from the fresh list returns to the Test tab.
        if (createState.saveSuccess) {
            TestCreationFlowState.clear()
            navController.navigate("createTest") { popUpTo("createTest") { inclusive = true } }
        }
    }

    if (showConfirmationDialog) {
        AlertDialog(
            onDismissRequest = { showConfirmationDialog = false },
            title = { Text("Confirmar Test") },
            text = {
                Text("Guardar Test: '${TestCreationFlowState.tempTitle}' con ${state.selectedProblemIds.size} problemas seleccionados.")
            },
            confirmButton = {
                Button(
                    onClick = {
                        // Confirmar selección y guardar
                        TestCreationFlowState.selectedProblemIds = viewModel.onConfirmSelection()
                        createViewModel.saveTest()
                        showConfirmationDialog = false
                    },
                    enabled = !createState.isSaving
                ) {
                    if (createState.isSaving) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    } else {
                        Text("Guardar")
                    }
                }
            },
            dismissButton = {
                TextButton(onClick = { showConfirmationDialog = false }) {
                    Text("Cancelar")
                }
            }
        )
    }

    // The Scaffold passes its bar sizes as paddingValues, and the content column applies them so
    // the list starts below the top bar.
    Scaffold(
        content = { paddingValues ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .pointerInput(Unit) {
                        // A tap that reaches the column clears focus, which also closes the
                        // keyboard opened by the search field.
                        detectTapGestures {
                            focusManager.clearFocus()
                        }
                    }
            ) {

                // The course and topic dropdowns are left out of composition while only selected
                // problems are listed.
                if (!showOnlySelected) {
                    SelectTestFilterBar(
                        course = selectedCourse,
                        onCourseSelected = viewModel::onCourseSelected,
                        topic = selectedTopic,
                        onTopicSelected = viewModel::onTopicSelected
                    )
                }

                // Selected-only mode keeps the order of the combined lists, not the order of
                // selection. Example: myProblems [a, b], otherProblems [c] and selection {c, a}
                // give [a, c]. A selected id found in neither list is not shown.
                val listaFiltrada = if (showOnlySelected) {
                    (state.myProblems + state.otherProblems)
                        .filter { it.id in state.selectedProblemIds }
                } else {
                    // The view model already applies the search text, course and topic.
                    state.myProblems + state.otherProblems
                }

                // With no items, an icon and message replace the LazyColumn in either mode;
                // otherwise the list gets 100 dp of bottom padding while something is selected and
                // 80 dp otherwise, leaving space under the last card for the floating button.
                if (listaFiltrada.isEmpty()) {
                    // Vista vacía
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 24.dp, vertical = 24.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(
                            imageVector = Icons.Filled.UploadFile,
                            contentDescription = "Vacío",
                            tint = GrisTexto,
                            modifier = Modifier.size(75.dp)
                        )
                        Spacer(Modifier.height(10.dp))
                        Text(
                            text = "No se encontraron problemas.",
                            fontSize = scaledFont(18),
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                    }
                } else {
                    // Lista de problemas
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(bottom = if (state.selectedProblemIds.isNotEmpty()) 100.dp else 80.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The header counts differently per mode: selected-only shows the size of
                        // the selection set, while the normal mode shows the number of listed
                        // items.
                        item {
                            Text(
                                text = if (showOnlySelected)
                                    "Problemas seleccionados (${state.selectedProblemIds.size})"
                                else
                                    "${listaFiltrada.size} problemas encontrados",
                                modifier = Modifier.padding(start = 16.dp, top = 8.dp),
                                fontWeight = FontWeight.SemiBold,
                                fontSize = scaledFont(16),
                                color = MaterialTheme.colorScheme.onTertiary
                            )
                        }

                        // Each card is keyed by problem id, so ids must be unique across
                        // myProblems and otherProblems combined, since LazyColumn rejects
                        // duplicate keys. isSelected is recomputed from the selection set on every
                        // recomposition, so a toggle in the view model re-colors the card.
                        items(items = listaFiltrada, key = { it.id }) { item: ProblemModel ->
                            val isSelected = item.id in state.selectedProblemIds

                            ProblemCardSelect(
                                problem = item,
                                isSelected = isSelected,
                                onToggle = { viewModel.toggleProblemSelection(item.id) }
                            )
                        }
                    }
                }
            }
        },
        topBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The back button only pops the back stack; nothing is saved and
                // TestCreationFlowState is not written here.
                IconButton(onClick = { navController.popBackStack() }) {
                    Icon(
                        contentDescription = "Volver",
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        tint = AzulPrincipal
                    )
                }

                // Each keystroke goes straight to the view model, and the field shows searchText
                // as collected back, so the view model holds the only copy of the text. All four
                // indicator colors are transparent, so no underline is drawn in any state.
                TextField(
                    value = searchText,
                    onValueChange = viewModel::onSearchTextChanged,
                    label = { Text("Buscar") },
                    placeholder = { Text("Código, descripción o ID...") },
                    singleLine = true,
                    shape = MaterialTheme.shapes.extraLarge,
                    colors = TextFieldDefaults.colors(
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                        disabledIndicatorColor = Color.Transparent,
                        errorIndicatorColor = Color.Transparent,
                    ),
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 8.dp)
                )

                // The star switches between all problems and only the selected ones; the view
                // model holds the flag, and the icon, tint and description follow it.
                IconToggleButton(
                    checked = showOnlySelected,
                    onCheckedChange = { viewModel.toggleShowOnlySelected() }
                ) {
                    val icon = if (showOnlySelected) Icons.Filled.Star else Icons.Outlined.StarOutline
                    val tint = if (showOnlySelected) RojoSecundario else GrisTexto

                    Icon(
                        imageVector = icon,
                        contentDescription = if (showOnlySelected) "Mostrando seleccionados" else "Ver seleccionados",
                        tint = tint,
                        modifier = Modifier.size(30.dp)
                    )
                }
            }
        },
        floatingActionButton = {
            // Solo visible con selección; se contrae al desplazar la lista
            AnimatedVisibility(
                visible = hasSelection,
                enter = fadeIn() + scaleIn(),
                exit = fadeOut() + scaleOut()
            ) {
                // The label shows the live selection count, for example "Guardar 3", and expanded
                // from the scroll watcher hides it once the list leaves the top. A tap only opens
                // the time dialog; saving starts from that dialog.
                ExtendedFloatingActionButton(
                    text = { Text("Guardar ${state.selectedProblemIds.size}") },
                    icon = { Icon(Icons.Filled.Check, "Guardar Test") },
                    onClick = { showTimeConfig.value = true },
                    expanded = expanded,
                    containerColor = RojoSecundario,
                    contentColor = Color.White
                )
            }
        }
    )
    // The dialog gets the selection as a list, the combined problem lists for title lookup, and
    // the time limits already in the flow state as starting values. Its confirm writes the ids
    // returned by onConfirmSelection and a new mutable copy of the times into
    // TestCreationFlowState, and only then calls saveTest; navigation happens later in the
    // saveSuccess effect above.
    if (showTimeConfig.value) {
        TimeConfigDialog(
            problemIds = state.selectedProblemIds.toList(),
            allProblems = state.myProblems + state.otherProblems,
            initialTimes = TestCreationFlowState.tempTimeLimits,
            onConfirm = { finalTimes ->
                // Sincronizar con la lógica existente antes de guardar
                TestCreationFlowState.selectedProblemIds = viewModel.onConfirmSelection()
                TestCreationFlowState.tempTimeLimits = finalTimes.toMutableMap()

                createViewModel.saveTest()
                showTimeConfig.value = false
            },
            onDismiss = { showTimeConfig.value = false }
        )
    }
}

/**
 * Two dropdowns share the row equally; course and topic arrive as enum values, but the dropdowns
 * work with labels, so each pick is mapped from its label back to an entry.
 */
@Composable
fun SelectTestFilterBar(
    course: Course?,
    onCourseSelected: (Course?) -> Unit,
    topic: Topic?,
    onTopicSelected: (Topic?) -> Unit
) {

    // Recomputed only when course changes: with no course every Topic is offered, otherwise only
    // topics whose course equals it.
    val availableTopics = remember(course) {
        if (course == null) Topic.entries.toList() else Topic.entries.filter { it.course == course }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {

        SelectTestFilterDropdown(
            modifier = Modifier.weight(1f),
            label = "Curso",
            selectedValue = course?.label ?: "Todos",
            options = Course.entries.map { it.label },
            onOptionSelected = { label ->
                // Una etiqueta vacía significa "Todos"
                val selectedCourse = if (label.isBlank()) null else Course.entries.firstOrNull { it.label == label }
                onCourseSelected(selectedCourse)
            }
        )

        // Options come from availableTopics, but the picked label is looked up in all Topic
        // entries, so a label shared by topics of different courses resolves to the first such
        // entry in declaration order.
        SelectTestFilterDropdown(
            modifier = Modifier.weight(1f),
            label = "Tema",
            selectedValue = topic?.label ?: "Todos",
            options = availableTopics.map { it.label },
            onOptionSelected = { label ->
                val selectedTopic = if (label.isBlank()) null else Topic.entries.firstOrNull { it.label == label }
                onTopicSelected(selectedTopic)
            }
        )
    }
}

@Composable
fun SelectTestFilterDropdown(
    modifier: Modifier = Modifier,
    label: String,
    selectedValue: String,
    options: List<String>,
    onOptionSelected: (String) -> Unit,
    includeAllOption: Boolean = true
) {
    // Local open/closed flag; picking any item and dismissing the menu both set it back to false.
    var expanded by remember { mutableStateOf(false) }

    // Fixed 56 dp height with the text cut to one line and an ellipsis, so a long label does not
    // make the button grow.
    OutlinedButton(
        onClick = { expanded = true },
        modifier = modifier.height(56.dp)
    ) {

        // Texto
        Text(
            text = "$label: $selectedValue",
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = scaledFont(14),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )

        Spacer(Modifier.width(4.dp))

        Icon(
            imageVector = Icons.Filled.ArrowDropDown,
            contentDescription = null
        )
    }

    DropdownMenu(
        expanded = expanded,
        onDismissRequest = { expanded = false }
    ) {
        if (includeAllOption) {
            DropdownMenuItem(
                text = { Text("Todos") },
                onClick = {
                    onOptionSelected("")
                    expanded = false
                }
            )
            Divider()
        }

        options.forEach { option ->
            DropdownMenuItem(
                text = {
                    Text(
                        text = option,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                },
                onClick = {
                    onOptionSelected(option)
                    expanded = false
                }
            )
        }
    }
}

/**
 * Card for one problem showing its title, statement and a preview chosen by problem type. It
 * stores no selection itself: isSelected comes from the caller, and a tap only calls onToggle.
 */
@Composable
fun ProblemCardSelect(
    problem: ProblemModel,
    isSelected: Boolean,
    onToggle: () -> Unit
) {

    // Four background cases from selection and the system dark setting: in dark mode
    // RojoSecundario at 30 % alpha when selected and AzulPrincipal at 50 % when not; in light mode
    // a fixed opaque color per state.
    val containerColor = if (isSelected) {
        if (isSystemInDarkTheme()) {
            RojoSecundario.copy(alpha = 0.3f)
        } else {
            Color(0xFFEED1D9)
        }
    } else {
        if (isSystemInDarkTheme()) {
            AzulPrincipal.copy(alpha = 0.5f)
        } else {
            Color(0xFFE3F2FD)
        }
    }

    // tipo is a string and valueOf needs the exact constant name, so "TEST" maps to TEST while
    // "test" or any unknown name throws and falls back to INPUT, which shows an answer line.
    val problemType = try {
        ProblemType.valueOf(problem.tipo)
    } catch (e: Exception) {
        ProblemType.INPUT
    }

    // The card and its checkbox both call onToggle; the checkbox handles its own clicks, so a tap
    // on it toggles once, not twice.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp)
            .clickable { onToggle() }, // ✅ Toda la card es clickeable
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = containerColor
        ),
        elevation = CardDefaults.cardElevation(0.dp)
    ) {
        Row(
            modifier = Modifier
                .padding(16.dp)
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Checkbox(
                    checked = isSelected,
                    onCheckedChange = { onToggle() },
                    colors = CheckboxDefaults.colors(
                        checkedColor = RojoSecundario
                    )
                )

                Spacer(Modifier.width(12.dp))

                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = problem.titulo,
                        color = MaterialTheme.colorScheme.onTertiary,
                        fontSize = scaledFont(18),
                        fontWeight = FontWeight.Bold
                    )

                    MathText(problem.enunciado,
                        color = MaterialTheme.colorScheme.onTertiary,
                        fontSize = scaledFont(16))

                    when (problemType) {
                        ProblemType.TEST -> {
                            // take(4) keeps the real option indices, so the comparison with
                            // solucionTest uses true positions. Example: six options with
                            // solucionTest = 2 show options 0 to 3 with the third checked and
                            // colored; with solucionTest = 5 no shown row is marked.
                            for (i in problem.opciones.indices.take(4)){
                                val opcion = problem.opciones[i]
                                val isCorrect = i == problem.solucionTest

                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(start = 6.dp),
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // A check marks the correct option and a dot marks the rest,
                                    // both drawn at 6 dp.
                                    Icon(
                                        imageVector = if (isCorrect) Icons.Filled.Check else Icons.Filled.Circle,
                                        contentDescription = "Estado",
                                        modifier = Modifier.size(6.dp),
                                        tint = if (isCorrect) RojoSecundario else GrisTexto
                                    )
                                    MathText(opcion,
                                        color = if (isCorrect) RojoSecundario else GrisTexto,
                                        fontSize = scaledFont(14))
                                }
                            }
                        }

                        // Input problems show the expected answer through MathText after a fixed
                        // label.
                        ProblemType.INPUT -> {
                            Row(verticalAlignment = Alignment.Top
                            ) {
                                Text(
                                    text = "Respuesta: ",
                                    modifier = Modifier.padding(start = 6.dp),
                                    color = GrisTexto,
                                    fontSize = scaledFont(14)
                                )
                                MathText(problem.solucionRespuesta,
                                    color = GrisTexto,
                                    fontSize = scaledFont(14)
                                )
                            }
                        }
                        // Image problems show only a type label, with no answer preview.
                        ProblemType.IMAGE -> {
                            Text(
                                text = "Tipo: Imagen",
                                modifier = Modifier.padding(start = 6.dp),
                                color = GrisTexto,
                                fontSize = scaledFont(14)
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Dialog for per-problem time limits in seconds. Edits stay in a local map until confirm; Cancel
 * and dismissal call onDismiss and return nothing, so the edits are dropped.
 */
@Composable
fun TimeConfigDialog(
    problemIds: List<String>,
    allProblems: List<ProblemModel>,
    initialTimes: Map<String, Long>,
    onConfirm: (Map<String, Long>) -> Unit,
    onDismiss: () -> Unit
) {
    // Seeded from initialTimes once, at the dialog's first composition; remember has no keys, so
    // later changes to initialTimes do not reach an open dialog. mutableStateMapOf makes each edit
    // recompose the rows.
    val timeMap = remember { mutableStateMapOf<String, Long>().apply { putAll(initialTimes) } }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Configurar Tiempos") },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 400.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                // One row per selected id in the order of problemIds; the title comes from a
                // linear search of allProblems, and an id with no match shows "Problema".
                problemIds.forEach { id ->
                    val problem = allProblems.find { it.id == id }
                    // A problem whose time was never changed has no entry in timeMap; it shows 20 s
                    // and is confirmed with 20 s.
                    val duration = timeMap[id] ?: 20L

                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Text(
                            text = problem?.titulo ?: "Problema",
                            modifier = Modifier.weight(1f).padding(end = 8.dp),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )

                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Steps of 5 s, with the bound checked before stepping: minus acts
                            // only above 10 and plus only below 300. From the default 20, minus
                            // gives 15, then 10, then stops; from 295, plus gives 300, then stops.
                            // The first press writes the entry that the default stood in for.
                            IconButton(onClick = { if (duration > 10) timeMap[id] = duration - 5 }) {
                                Icon(Icons.Default.Remove, null, modifier = Modifier.size(16.dp))
                            }
                            Text("${duration}s", modifier = Modifier.width(40.dp), textAlign = TextAlign.Center, fontWeight = FontWeight.Bold)
                            IconButton(onClick = { if (duration < 300) timeMap[id] = duration + 5 }) {
                                Icon(Icons.Default.Add, null, modifier = Modifier.size(16.dp))
                            }
                        }
                    }
                    Divider()
                }
            }
        },
        confirmButton = {
            Button(onClick = { onConfirm(problemIds.associateWith { 20L } + timeMap) }) {
                Text("Confirmar y Guardar")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancelar") }
        }
    )
}
