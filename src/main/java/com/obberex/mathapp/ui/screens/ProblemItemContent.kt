/*
 * Renders one row of a problem list by looking up the problem at the given index and handing it to
 * ProblemCard with true and three handlers. The click, edit and delete handlers are remembered
 * against the problem, and the first two also against the navigation controller, so they are
 * rebuilt only when those keys change. Nothing is deleted here: the delete handler only writes to
 * two states owned by the caller. A single-select variant marks the row whose problem id matches a
 * shared selection.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.obberex.mathapp.data.model.ProblemModel

private class ProblemItemContent(
    private val items: List<ProblemModel>,
    private val navController: NavController,
    private val problemToDelete: MutableState<ProblemModel?>,
    private val showDeleteDialog: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {

        // An index outside items throws, so callers must pass positions within the list.
        val problem = items[index]

        val onClick =
            remember<() -> Unit>(navController, problem) {
                { navigateToDetail(navController, problem) }
            }
        val onEditClick =
            remember<() -> Unit>(navController, problem) {
                { navigateToEdit(navController, problem) }
            }
        // Marks the problem for deletion and opens the confirmation dialog
        val onDeleteClick =
            remember<() -> Unit>(problem) {
                {
                    problemToDelete.value = problem
                    showDeleteDialog.value = true
                }
            }
        ProblemCard(
            problem,
            true,
            onClick,
            onEditClick,
            onDeleteClick,
        )
    }
}

// Fila de selección única de la lista de SelectChallengeProblemScreen.
class ProblemItemContentSingleSelect(
    private val items: List<ProblemModel>,
    private val isDark: Boolean,
    private val selectedProblemId: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val problem = items[index]
        // Selection compares ids, so any problem object carrying the selected id shows as
        // selected.
        val selected = problem.id == selectedProblemId.value
        // The click handler is remembered per problem instance.
        val onSelect = remember(problem) { ProblemSingleSelectAction(problem, selectedProblemId) }
        ProblemCardSingleSelect(problem, selected, onSelect, isDark)
    }
}
