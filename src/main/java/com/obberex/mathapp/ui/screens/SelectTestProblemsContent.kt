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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

import com.obberex.mathapp.data.model.Course
import com.obberex.mathapp.data.model.Topic
import com.obberex.mathapp.ui.viewmodel.SelectProblemsUiState
import com.obberex.mathapp.ui.viewmodel.SelectTestProblemsViewModel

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
                // Keyed on Unit, so the detector is installed once and is not restarted on
                // recomposition.
                detectTapGestures(onTap = { focusManager.clearFocus() })
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SelectTestFilterBar(
            selectedCourse = selectedCourse.value,
            onCourseSelected = viewModel::selectCourse,
            selectedTopic = selectedTopic.value,
            onTopicSelected = viewModel::selectTopic
        )

        // The filter bar stays visible while loading; only the list is swapped for the spinner.
        if (uiState.value.isLoading) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 24.dp),
                state = listState,
                contentPadding = PaddingValues(bottom = 80.dp)
            ) {
                // Shown above both sections; it can appear together with the empty message below.
                if (showOnlySelected.value && uiState.value.selectedProblemIds.isEmpty()) {
                    item {
                        SelectTestProblemsSelectionHint()
                    }
                }
                if (uiState.value.myProblems.isNotEmpty()) {
                    item { MyProblemsHeader(uiState) }
                    val myProblems = uiState.value.myProblems
                    // Both sections share one LazyColumn, so ids must be unique across myProblems
                    // and otherProblems. A duplicate key makes the list throw.
                    items(
                        myProblems,
                        key = { it.id }
                    ) { problem ->
                        ProblemRow(problem = problem, viewModel = viewModel, uiState = uiState)
                    }
                }
                if (uiState.value.otherProblems.isNotEmpty()) {
                    item { OtherProblemsHeader(uiState) }
                    val otherProblems = uiState.value.otherProblems
                    items(
                        otherProblems,
                        key = { it.id }
                    ) { problem ->
                        ProblemRow(problem = problem, viewModel = viewModel, uiState = uiState)
                    }
                }
                // The empty message appears only when both sections are empty. The search text is
                // passed as State so the message follows the current query.
                if (!uiState.value.isLoading && uiState.value.myProblems.isEmpty() && uiState.value.otherProblems.isEmpty()) {
                    item { EmptyProblemsMessage(searchText) }
                }
            }
        }
    }
}
