/*
 * Renders one selectable card for an entry of the other-problems list. The problem is found by
 * index, shown as selected when its id is in the UI state's selection set, and toggled through the
 * view model on tap.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.obberex.mathapp.data.model.ProblemModel
import com.obberex.mathapp.ui.viewmodel.SelectProblemsUiState
import com.obberex.mathapp.ui.viewmodel.SelectTestProblemsViewModel

// Selectable card for one entry of the other problems list.
internal class OtherProblemsItemContent(
    private val items: List<ProblemModel>,
    private val viewModel: SelectTestProblemsViewModel,
    private val uiState: State<SelectProblemsUiState>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val problem = items[index]
        // Selection is read from uiState.value on every composition, so a toggle only shows once
        // the view model publishes a new state.
        ProblemCardSelect(
            problem = problem,
            isSelected = uiState.value.selectedProblemIds.contains(problem.id),
            onToggle = {
                viewModel.toggleProblemSelection(problem.id)
            }
        )
    }
}
