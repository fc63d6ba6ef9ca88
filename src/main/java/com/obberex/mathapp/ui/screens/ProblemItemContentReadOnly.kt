/*
 * Renders a problem row that can only open its detail screen, giving ProblemCard false and empty
 * edit and delete handlers.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.obberex.mathapp.data.model.ProblemModel

private class ProblemItemContentReadOnly(
    private val items: List<ProblemModel>,
    private val navController: NavController
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {

        val problem = items[index]

        // Keyed on the controller and problem, so a row that starts showing a different problem
        // gets a fresh handler.
        val onClick =
            remember<() -> Unit>(navController, problem) {
                { navigateToDetail(navController, problem) }
            }
        // Read-only entries cannot be edited or deleted
        val onEditClick = remember<() -> Unit> { {} }
        // With no keys, each empty handler is created once and kept for as long as the row stays
        // composed.
        val onDeleteClick = remember<() -> Unit> { {} }

        ProblemCard(
            problem,
            false,
            onClick,
            onEditClick,
            onDeleteClick
        )
    }
}
