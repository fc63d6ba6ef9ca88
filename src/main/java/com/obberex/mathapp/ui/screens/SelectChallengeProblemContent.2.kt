package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.obberex.mathapp.data.model.Course
import com.obberex.mathapp.data.model.ProblemModel
import com.obberex.mathapp.data.model.Topic
import com.obberex.mathapp.ui.viewmodel.CreateChallengeUiState
import com.obberex.mathapp.ui.viewmodel.SelectChallengeProblemsViewModel

/**
 * Bundles the screen's state holders so invoke can render the filter bar, the problem list and
 * both dialogs. Writes go through the given MutableState objects, so the owner sees the changes.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal class SelectChallengeProblemContent(
    private val focusManager: FocusManager,
    private val selectedProblem: ProblemModel?,
    private val viewModel: SelectChallengeProblemsViewModel,
    private val listState: LazyListState,
    private val filteredMyProblems: List<ProblemModel>,
    private val isDark: Boolean,
    private val filteredOtherProblems: List<ProblemModel>,
    private val uiState: State<CreateChallengeUiState>,
    private val selectedCourseFilter: State<Course>,
    private val selectedTopicFilter: State<Topic>,
    private val selectedProblemId: MutableState<String>,
    private val showConfigDialog: MutableState<Boolean>,
    private val navController: NavController,
    private val expirationDateMillis: MutableState<Long>,
    private val showDatePicker: MutableState<Boolean>,
    private val datePickerState: DatePickerState
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                // Tapping outside an input clears the focus
                .pointerInput(Unit) {
                    // Keying pointerInput on Unit keeps one gesture detector for the life of the
                    // Column. The lambda reads focusManager from the class, so it does not go
                    // stale.
                    detectTapGestures(onTap = { focusManager.clearFocus() })
                }
        ) {
            SelectTestFilterBar(
                selectedCourse = selectedCourseFilter.value,
                onCourseSelected = { viewModel.selectCourseFilter(it) },
                selectedTopic = selectedTopicFilter.value,
                onTopicSelected = { viewModel.selectTopicFilter(it) }
            )

            // The spinner replaces the whole list. listState is held outside, so the scroll
            // position survives a reload.
            if (uiState.value.isLoading) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else {
                // contentPadding adds 80dp of scrollable space after the last item rather than
                // shrinking the viewport.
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
                        uiState
                    )
                }
            }
        }

        // Both conditions are needed: with the flag set but no selectedProblem, no dialog is shown
        // and the flag stays true.
        if (showConfigDialog.value && selectedProblem != null) {
            // Pressing Create calls createChallenge but never clears showConfigDialog, so the
            // dialog stays open until something else changes that state. While uiState reports
            // loading, Create is disabled.
            AlertDialog(
                onDismissRequest = { showConfigDialog.value = false },
                confirmButton = {
                    TextButton(
                        onClick = {
                            viewModel.createChallenge(selectedProblem, expirationDateMillis.value, navController)
                        },
                        enabled = !uiState.value.isLoading
                    ) {
                        Text("Create")
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showConfigDialog.value = false }) {
                        Text("Cancel")
                    }
                },
                icon = { Icon(Icons.Filled.Star, contentDescription = null) },
                title = { Text("Create Challenge") },
                text = {
                    ChallengeConfigContent(
                        problem = selectedProblem,
                        isDark = isDark,
                        expirationDateMillis = expirationDateMillis.value,
                        onPickDate = { showDatePicker.value = true }
                    )
                }
            )
        }
        // Drawn after the config dialog so it can open on top of it; the config dialog stays up
        // because showDatePicker is set without clearing showConfigDialog.
        if (showDatePicker.value) {
            DatePickerDialog(
                onDismissRequest = { showDatePicker.value = false },
                confirmButton = {
                    TextButton(
                        onClick = {
                            datePickerState.selectedDateMillis?.let { selectedDate ->
                                expirationDateMillis.value = selectedDate
                            }
                            showDatePicker.value = false
                        }
                    ) {
                        // A null selectedDateMillis keeps the previous expirationDateMillis, but
                        // the picker still closes.
                        Text("OK")
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showDatePicker.value = false }) {
                        Text("Cancel")
                    }
                }
            ) {
                DatePicker(state = datePickerState)
            }
        }
    }

}

@Composable
internal fun problemItemContent(
    problems: List<ProblemModel>,
    index: Int,
    isDark: Boolean,
    selectedProblemId: MutableState<String>
) {
    // index comes from the items count of this same list, so it is always in range here.
    val problem = problems[index]
    // Selection is single: one shared id for both sections, so selecting a card deselects any
    // other.
    val isSelected = selectedProblemId.value == problem.id
    SelectedProblemCard(
        problem = problem,
        isSelected = isSelected,
        isDark = isDark,
        onClick = {
            if (isSelected) {
                // Tapping the already selected card clears the selection instead of keeping it.
                selectedProblemId.value = ""
            } else {
                selectedProblemId.value = problem.id
            }
        }
    )
}

internal fun LazyListScope.problemLists(
    filteredMyProblems: List<ProblemModel>,
    filteredOtherProblems: List<ProblemModel>,
    isDark: Boolean,
    selectedProblemId: MutableState<String>,
    uiState: State<CreateChallengeUiState>
) {
    // My Problems
    if (filteredMyProblems.isNotEmpty()) {
        item { myProblemsHeader() }
        // Keys are problem ids and must be unique across the whole LazyColumn, so an id in both
        // lists, or twice in one, makes the list fail at runtime.
        items(
            count = filteredMyProblems.size,
            key = { index -> filteredMyProblems[index].id }
        ) { index ->
            problemItemContent(
                problems = filteredMyProblems,
                index = index,
                isDark = isDark,
                selectedProblemId = selectedProblemId
            )
        }
    }

    // Other Problems
    if (filteredOtherProblems.isNotEmpty()) {
        item { otherProblemsHeader() }
        // These keys share one key space with the My Problems section above, so the same id may
        // not appear in both filtered lists.
        items(
            count = filteredOtherProblems.size,
            key = { index -> filteredOtherProblems[index].id }
        ) { index ->
            problemItemContent(
                problems = filteredOtherProblems,
                index = index,
                isDark = isDark,
                selectedProblemId = selectedProblemId
            )
        }
    }

    // Empty State if both lists are empty and not loading
    if (!uiState.value.isLoading && filteredMyProblems.isEmpty() && filteredOtherProblems.isEmpty()) {
        // Inside invoke this list is only built when not loading, so there only the emptiness
        // checks decide.
        item { emptyProblemsMessage() }
    }
}

@Composable
internal fun myProblemsHeader() {
    SectionHeader("My Problems")
}

@Composable
internal fun otherProblemsHeader() {
    // Always adds 8dp, even when the My Problems section is empty and this header is first.
    Spacer(modifier = Modifier.height(8.dp))
    SectionHeader("Community Problems")
}

@Composable
internal fun emptyProblemsMessage() {
    Box(modifier = Modifier.fillMaxWidth().padding(top = 32.dp), contentAlignment = Alignment.Center) {
         Text(
            text = "No matching problems found",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
