/*
 * Renders one lazy-list entry from a list of shared tests. The entry is cast to Test and shown as
 * a SharedTestCard. Its play action writes the test and then the group-dialog flag into
 * MutableState objects owned by the caller, and its view action navigates to the test-details
 * route built from the test id.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.obberex.mathapp.data.model.Test
import com.obberex.mathapp.navigation.Screens

/**
 * The two MutableState fields are the caller's own objects, so the values written here are read
 * directly by the screen that created them.
 */
class SharedTestItemContent(
    private val items: List<Any?>,
    private val navController: NavController,
    private val selectedTestForLobby: MutableState<Test?>,
    private val showGroupDialog: MutableState<Boolean?>,
) {
    /**
     * The entry is read at composition time, so index must be within items.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry must be a Test, or this cast throws.
        val test = items[index] as Test
        // The test is set before the dialog flag for the same reason as in MyTestItemContent.
        // Shared cards offer no edit or delete.
        SharedTestCard(
            test = test,
            onChallengeClick = { selectedTestForLobby.value = test; showGroupDialog.value = true },
            onViewRiddleClick = { navController.navigate(Screens.DetallesTestScreen.createRoute(test.id)) }
        )
    }
}
