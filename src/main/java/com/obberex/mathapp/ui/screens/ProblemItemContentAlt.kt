/*
 * Renders one problem card for each list index, marking the card selected when its id matches the
 * shared selectedProblemId state, which the remembered select action also holds.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.obberex.mathapp.data.model.ProblemModel

class ProblemItemContentAlt(
    private val items: List<ProblemModel>,
    private val isDark: Boolean,
    private val selectedProblemId: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val problem = items[index]
        // Reading the state's value here makes this item recompose whenever the selected id
        // changes.
        val selected = problem.id == selectedProblemId.value
        // The click handler is remembered per problem instance.
        val onSelect = remember(problem) { ProblemAltSelectAction(problem, selectedProblemId) }
        ProblemCardSingleSelect(problem, selected, onSelect, isDark)
    }
}
