/*
 * Builds the problem-picking screen for a test: a course and topic filter bar on top, then a
 * loading spinner or a lazy list of problems. Everything it shows comes from Compose State values
 * read through .value, so each change recomposes the screen. User choices go back to the view
 * model through method references. The list runs in a fixed order: optional selection hint, the
 * user's own problems with their header, the other problems with theirs, and a no-results message
 * when both lists are empty.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obberex.mathapp.data.model.Course
import com.obberex.mathapp.data.model.Topic
import com.obberex.mathapp.ui.theme.GrisTexto
import com.obberex.mathapp.ui.viewmodel.SelectProblemsUiState
import com.obberex.mathapp.ui.viewmodel.SelectTestProblemsViewModel
import com.obberex.mathapp.utils.scaledFont

/**
 * Receives State holders rather than plain values, so each read of .value below subscribes this
 * composable to that state.
 */
@Composable
private fun SelectTestProblemsContent(
    padding: PaddingValues,
    focusManager: FocusManager,
    viewModel: SelectTestProblemsViewModel,
    uiState: State<SelectProblemsUiState>,
    searchText: State<String>,
    selectedCourse: State<Course>,
    selectedTopic: State<Topic>,
    showOnlySelected: State<Boolean>,
    listState: LazyListState
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            // Tapping outside an input field drops the keyboard focus
            .pointerInput(Unit) {
                detectTapGestures(onTap = { focusManager.clearFocus() })
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Shows the current course and topic, and passes choices straight to the view model.
        SelectTestFilterBar(
            course = selectedCourse.value,
            onCourseSelected = viewModel::onCourseSelected,
            topic = selectedTopic.value,
            onTopicSelected = viewModel::onTopicSelected
        )

        // The spinner replaces the whole list, so no hint, header or empty message appears while
        // loading.
        if (uiState.value.isLoading) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
        } else {
            // The 80 dp bottom padding leaves the last item scrollable clear of anything drawn
            // over the screen's bottom edge.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 24.dp),
                state = listState,
                contentPadding = PaddingValues(bottom = 80.dp)
            ) {
                // With the star filter on and no ids selected, for example showOnlySelected true
                // and an empty selectedProblemIds, this hint is added above any sections that
                // still have items.
                if (showOnlySelected.value && uiState.value.selectedProblemIds.isEmpty()) {
                    item {
                        SelectTestProblemsSelectionHint()
                    }
                }
                if (uiState.value.myProblems.isNotEmpty()) {
                    item { MyProblemsHeader(uiState) }
                    // Holding the list in a local val makes the key lambda and the item lambda
                    // index the same list instance.
                    val myProblems = uiState.value.myProblems
                    // Keys are problem ids and must be unique across the whole LazyColumn, so one
                    // id in both sections would make Compose reject the list.
                    items(
                        myProblems.size,
                        key = { myProblems[it].id }
                    ) { index ->
                        MyProblemsItemContent(myProblems, viewModel, uiState)(this, index)
                    }
                }
                // Shares the header-then-items pattern of the own-problems section, with the
                // content builders called on the item scope.
                if (uiState.value.otherProblems.isNotEmpty()) {
                    item { OtherProblemsHeader(uiState)(this) }
                    val otherProblems = uiState.value.otherProblems
                    items(
                        otherProblems.size,
                        key = { otherProblems[it].id }
                    ) { index ->
                        OtherProblemsItemContent(otherProblems, viewModel, uiState)(this, index)
                    }
                }
                // Shows the no-results message only when both sections are empty, for example
                // after a search that matches nothing.
                if (!uiState.value.isLoading && uiState.value.myProblems.isEmpty() && uiState.value.otherProblems.isEmpty()) {
                    item { NoResultsMessage(searchText)(this) }
                }
            }
        }
    }
}

// Aviso del modo "solo seleccionados" cuando aún no hay ningún problema marcado.
@Composable
private fun SelectTestProblemsSelectionHint() {
    Text(
        "Aún no has seleccionado ningún problema. Desactiva la estrella para ver todos.",
        modifier = Modifier.padding(vertical = 12.dp),
        color = GrisTexto,
        fontSize = scaledFont(14)
    )
}

// Cabecera de la sección de problemas propios, con su número.
@Composable
private fun MyProblemsHeader(uiState: State<SelectProblemsUiState>) {
    // The count comes from the same list as the rows, so three own problems show "(3)".
    Text(
        "Mis Problemas (${uiState.value.myProblems.size})",
        modifier = Modifier.padding(vertical = 10.dp),
        color = MaterialTheme.colorScheme.onTertiary,
        fontSize = scaledFont(22),
        fontWeight = FontWeight.Medium
    )
}
