/*
 * Renders one selectable problem card for a lazy-list slot. invoke takes the problem at the given
 * index and marks it selected when its id is in the current selection set. A tap passes that id to
 * the view model's toggle.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.obberex.mathapp.data.model.ProblemModel
import com.obberex.mathapp.ui.viewmodel.SelectProblemsUiState
import com.obberex.mathapp.ui.viewmodel.SelectTestProblemsViewModel

// Selectable card for one entry of the first problem list.
internal class MyProblemsItemContent(
    private val items: List<ProblemModel>,
    private val viewModel: SelectTestProblemsViewModel,
    private val uiState: State<SelectProblemsUiState>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // items[index] throws IndexOutOfBoundsException outside 0 until items.size, so the slot
        // count must come from this same list.
        val problem = items[index]
        ProblemCardSelect(
            problem = problem,
            isSelected = uiState.value.selectedProblemIds.contains(problem.id),
            onToggle = {
                viewModel.toggleProblemSelection(problem.id)
            }
        )
    }
}
