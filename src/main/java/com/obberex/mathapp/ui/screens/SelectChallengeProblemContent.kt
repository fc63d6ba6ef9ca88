/*
 * Builds the screen for choosing one problem and turning it into a daily challenge. The body shows
 * a filter bar, an error line, and then either a spinner or a list split into the user's problems
 * and community problems. Picking a card stores its id, and the floating buttons then open a
 * configuration dialog whose date field opens a date picker. The selected id, both dialog flags
 * and the expiration date belong to the caller and arrive as a value plus a change callback, so
 * these composables only read values and report changes. Search and filter changes go straight to
 * the view model.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.obberex.mathapp.data.model.Course
import com.obberex.mathapp.data.model.ProblemModel
import com.obberex.mathapp.data.model.Topic
import com.obberex.mathapp.ui.theme.GrisTexto
import com.obberex.mathapp.ui.viewmodel.CreateChallengeUiState
import com.obberex.mathapp.ui.viewmodel.SelectChallengeProblemsViewModel
import com.obberex.mathapp.utils.scaledFont
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Dialog body for the selected problem. The expiration date and picker visibility are state owned
 * by the caller. This composable only reads the date and requests the picker through onPickDate.
 */
@Composable
internal fun IntegrarProblemaEnDesafioDialog(
    selectedProblem: ProblemModel,
    isDark: Boolean,
    expirationDateMillis: Long?,
    onPickDate: () -> Unit
)
{
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text("Has seleccionado el problema:")
            Text(
                selectedProblem.titulo,
                modifier = Modifier.padding(vertical = 4.dp),
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold
            )

            Divider(modifier = Modifier.padding(vertical = 8.dp))

            // Campo informativo del curso
            Text(
                "Curso detectado:",
                fontSize = scaledFont(12),
                color = GrisTexto
            )
            // The course comes from the problem itself and is only displayed, never chosen, in
            // this dialog.
            CourseBadge(selectedProblem.curso, isDark)


            Spacer(modifier = Modifier.height(16.dp))
            // A set date is formatted with a Spanish locale as two-digit day, two-digit month and
            // four-digit year separated by slashes, in the device's default time zone. A null date
            // gives an empty value, so the field shows only its label.
            val displayedDate = if (expirationDateMillis != null) {
                SimpleDateFormat("dd/MM/yyyy", Locale("es", "ES")).format(Date(expirationDateMillis))
            } else ""

            // The field is read-only and disabled, so it never takes typed input. Its disabled
            // colors are remapped to the normal onSurface, outline and onSurfaceVariant colors so
            // that it does not look greyed out. The trailing icon and the clickable modifier both
            // call onPickDate, which only asks the caller to show the picker.
            OutlinedTextField(
                value = displayedDate,
                onValueChange = {},
                label = { Text("Fecha de expiración") },
                placeholder = { },
                readOnly = true,
                enabled = false,
                trailingIcon = {
                    IconButton(onClick = onPickDate) {
                        Icon(Icons.Default.DateRange, contentDescription = "Elegir fecha")
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onPickDate),
                colors = OutlinedTextFieldDefaults.colors(
                    disabledTextColor = MaterialTheme.colorScheme.onSurface,
                    disabledBorderColor = MaterialTheme.colorScheme.outline,
                    disabledLabelColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    disabledTrailingIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            )
        }

}

/**
 * Body of the challenge-problem screen: filter bar, problem list and both dialogs. The state stays
 * with the screen, which passes each value together with its setter.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SelectChallengeBody(
    padding: PaddingValues,
    focusManager: FocusManager,
    selectedProblem: ProblemModel?,
    viewModel: SelectChallengeProblemsViewModel,
    listState: LazyListState,
    filteredMyProblems: List<ProblemModel>,
    isDark: Boolean,
    filteredOtherProblems: List<ProblemModel>,
    uiState: CreateChallengeUiState,
    selectedCourseFilter: Course?,
    selectedTopicFilter: Topic?,
    selectedProblemId: String?,
    onSelectedProblemIdChange: (String?) -> Unit,
    showConfigDialog: Boolean,
    onShowConfigDialogChange: (Boolean) -> Unit,
    navController: NavController,
    expirationDateMillis: Long?,
    onExpirationDateMillisChange: (Long?) -> Unit,
    showDatePicker: Boolean,
    onShowDatePickerChange: (Boolean) -> Unit,
    datePickerState: DatePickerState
) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                // Tapping outside an input clears the focus
                .pointerInput(Unit) {
                    // Keying pointerInput on Unit keeps one gesture detector for the life of the
                    // Column.
                    detectTapGestures(onTap = { focusManager.clearFocus() })
                }
        ) {
            // Course and topic changes are handed to the view model, and no filter state is kept
            // here. The two problem lists passed in are drawn as given, with no filtering in this
            // file.
            SelectTestFilterBar(
                course = selectedCourseFilter,
                onCourseSelected = { viewModel.onCourseSelected(it) },
                topic = selectedTopicFilter,
                onTopicSelected = { viewModel.onTopicSelected(it) }
            )
            // Un fallo al cargar los problemas o al guardar el reto se muestra bajo los filtros.
            uiState.error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 24.dp)) }

            // While loading, a centered spinner fills the space in place of the list, so
            // problemLists is never built during loading.
            if (uiState.isLoading) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else {
                // The 80dp bottom padding lets the last card scroll 80dp above the list's bottom
                // edge. listState is owned by the caller, so the scroll position lives outside
                // this composable.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 24.dp),
                    state = listState,
                    contentPadding = PaddingValues(bottom = 80.dp)
                ) {
                    problemLists(
                        filteredMyProblems,
                        filteredOtherProblems,
                        isDark,
                        selectedProblemId,
                        onSelectedProblemIdChange,
                        uiState
                    )
                }
            }
        }

        // The dialog needs both the flag and a non-null selectedProblem, so clearing the selection
        // hides it even if the flag stays true. The null check also lets selectedProblem be used
        // as non-null inside. Cancel and outside taps clear only the flag and keep the selection.
        // uiState and the date are wrapped with rememberUpdatedState before the content from
        // ProblemCreateContent is built and invoked at once, so that content reads their latest
        // values.
        if (showConfigDialog && selectedProblem != null) {
            // The create button (ProblemCreateContent) needs a date, is disabled while saving and
            // leaves the screen once the challenge is saved.
            AlertDialog(
                onDismissRequest = { onShowConfigDialogChange(false) },
                confirmButton = {
                    ProblemCreateContent(
                        viewModel, selectedProblem, rememberUpdatedState(uiState), navController,
                        rememberUpdatedState(expirationDateMillis)
                    )()
                },
                dismissButton = {
                    TextButton(onClick = { onShowConfigDialogChange(false) }) {
                        Text("Cancelar")
                    }
                },
                icon = { Icon(Icons.Filled.Star, contentDescription = null) },
                title = { Text("Crear reto diario") },
                text = {
                    IntegrarProblemaEnDesafioDialog(
                        selectedProblem = selectedProblem,
                        isDark = isDark,
                        expirationDateMillis = expirationDateMillis,
                        onPickDate = { onShowDatePickerChange(true) }
                    )
                }
            )
        }
        // The picker is its own dialog driven by a separate flag. onPickDate in the config dialog
        // sets the flag, and OK, Cancel or an outside tap clear it. As long as the caller keeps
        // the same datePickerState, a day highlighted and then cancelled stays highlighted the
        // next time the picker opens.
        if (showDatePicker) {
            DatePickerDialog(
                onDismissRequest = { onShowDatePickerChange(false) },
                confirmButton = {
                    TextButton(
                        onClick = {
                            datePickerState.selectedDateMillis?.let { selectedDate ->
                                onExpirationDateMillisChange(selectedDate)
                            }
                            onShowDatePickerChange(false)
                        }
                    ) {
                        // A null selectedDateMillis keeps the previous expiration date, but the
                        // picker still closes.
                        Text("OK")
                    }
                },
                dismissButton = {
                    TextButton(onClick = { onShowDatePickerChange(false) }) {
                        Text("Cancelar")
                    }
                }
            ) {
                // DatePicker only records the user's choice in datePickerState. The expiration
                // date changes only when OK reads that state.
                DatePicker(state = datePickerState)
            }
        }
}

/**
 * Draws the card at one index of a list. Selection is single across both lists because every card
 * compares against the one selectedProblemId. Tapping the selected card sends null, and tapping
 * any other card sends its id. For example, with id "a" selected, tapping card "b" sends "b", and
 * tapping "a" sends null.
 */
@Composable
internal fun problemItemContent(
    problems: List<ProblemModel>,
    index: Int,
    isDark: Boolean,
    selectedProblemId: String?,
    onSelectedProblemIdChange: (String?) -> Unit
) {
    val problem = problems[index]
    val isSelected = selectedProblemId == problem.id
    ProblemCardSingleSelect(
        problem = problem,
        isSelected = isSelected,
        isDark = isDark,
        onSelect = {
            if (isSelected) {
                onSelectedProblemIdChange(null)
            } else {
                onSelectedProblemIdChange(problem.id)
            }
        }
    )
}

/**
 * Adds the sections to the LazyColumn: a non-empty list gets a header item plus one item per
 * problem, keyed by problem id, and an empty list adds neither. Lazy list keys must be unique
 * across the whole list, so a problem id must not appear in both lists or twice in one. Id keys
 * also let a card keep its identity when filtering shifts its index.
 */
internal fun LazyListScope.problemLists(
    filteredMyProblems: List<ProblemModel>,
    filteredOtherProblems: List<ProblemModel>,
    isDark: Boolean,
    selectedProblemId: String?,
    onSelectedProblemIdChange: (String?) -> Unit,
    uiState: CreateChallengeUiState
) {
    // My Problems
    if (filteredMyProblems.isNotEmpty()) {
        item { myProblemsHeader() }
        // count and the key lambda both read filteredMyProblems, so every index from 0 to size
        // minus 1 maps to an existing problem.
        items(
            count = filteredMyProblems.size,
            key = { index -> filteredMyProblems[index].id }
        ) { index ->
            problemItemContent(
                problems = filteredMyProblems,
                index = index,
                isDark = isDark,
                selectedProblemId = selectedProblemId,
                onSelectedProblemIdChange = onSelectedProblemIdChange
            )
        }
    }

    // Other Problems
    if (filteredOtherProblems.isNotEmpty()) {
        item { otherProblemsHeader() }
        // As in the first section, count and keys come from the same list, here
        // filteredOtherProblems.
        items(
            count = filteredOtherProblems.size,
            key = { index -> filteredOtherProblems[index].id }
        ) { index ->
            problemItemContent(
                problems = filteredOtherProblems,
                index = index,
                isDark = isDark,
                selectedProblemId = selectedProblemId,
                onSelectedProblemIdChange = onSelectedProblemIdChange
            )
        }
    }

    // Empty State if both lists are empty and not loading
    if (!uiState.isLoading && filteredMyProblems.isEmpty() && filteredOtherProblems.isEmpty()) {
        // Inside the body this list is only built when not loading, so there only the emptiness
        // checks decide.
        item { emptyProblemsMessage() }
    }
}

@Composable
internal fun myProblemsHeader() {
    HeaderText("Mis problemas")
}

@Composable
internal fun otherProblemsHeader() {
    // The spacer adds 8dp above this header to separate it from the last card of the first
    // section. It is also drawn when the first section is empty.
    Spacer(modifier = Modifier.height(8.dp))
    HeaderText("Problemas de la comunidad")
}

@Composable
internal fun emptyProblemsMessage() {
    // The full-width box centers the message horizontally, 32dp below the filter bar and error
    // line.
    Box(modifier = Modifier.fillMaxWidth().padding(top = 32.dp), contentAlignment = Alignment.Center) {
         Text(
            text = "No hay problemas que coincidan",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

// Barra superior: volver y buscar por título o enunciado
@Composable
internal fun SelectChallengeTopBar(
    navController: NavController,
    focusManager: FocusManager,
    viewModel: SelectChallengeProblemsViewModel,
    searchText: String
) {
    // Back button and search field share one row, and the field takes all width left after the
    // button.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Focus is cleared before popping, so the search field gives up focus, and with it the
        // soft keyboard, before the screen leaves.
        IconButton(onClick = {
            focusManager.clearFocus()
            navController.popBackStack()
        }) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver")
        }
        // Each keystroke goes to the view model, and the field shows searchText as passed back in,
        // so the text changes only once the caller recomposes with the new value. Transparent
        // indicator colors remove the underline, leaving only the extraLarge shape as the field's
        // edge.
        TextField(
            value = searchText,
            onValueChange = { viewModel.onSearchTextChanged(it) },
            modifier = Modifier.weight(1f).padding(start = 8.dp),
            placeholder = { Text("Buscar problema con foto...") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = "Buscar") },
            singleLine = true,
            shape = MaterialTheme.shapes.extraLarge,
            colors = TextFieldDefaults.colors(
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent
            )
        )
    }
}

// Con un problema elegido: abrir la configuración del reto o quitar la selección
@Composable
internal fun SelectChallengeFab(
    selectedProblemId: String?,
    expanded: Boolean,
    onShowConfigDialogChange: (Boolean) -> Unit,
    onSelectedProblemIdChange: (String?) -> Unit
) {
    // With no selection nothing is drawn, so both buttons appear only after a card is picked.
    if (selectedProblemId == null) return
    Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Clearing the selection also removes these buttons on the next composition, through the
        // early return above.
        SmallFloatingActionButton(onClick = { onSelectedProblemIdChange(null) }) {
            Icon(Icons.Default.Close, contentDescription = "Quitar selección")
        }
        // This button only opens the config dialog. expanded is passed through unchanged: false
        // shows just the star icon, and true adds the "Crear reto" label.
        ExtendedFloatingActionButton(
            text = { Text("Crear reto") },
            icon = { Icon(Icons.Filled.Star, contentDescription = null) },
            onClick = { onShowConfigDialogChange(true) },
            expanded = expanded
        )
    }
}
