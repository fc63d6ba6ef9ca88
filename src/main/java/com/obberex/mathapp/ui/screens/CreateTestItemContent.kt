package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.obberex.mathapp.data.model.Test

class CreateTestItemContent(
    private val items: List<Any?>,
    private val navController: NavController,
    private val selectedTestForLobby: MutableState<Test?>,
    private val showGroupDialog: MutableState<Boolean?>,
    private val testToDelete: MutableState<Test?>,
    private val showDeleteDialog: MutableState<Boolean?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry must be a Test, or this cast throws ClassCastException.
        val test = items[index] as Test
        // Each callback stores the test before raising its dialog flag, so the dialog never opens
        // with a stale or null test. Editing passes the id as a query argument, while viewing
        // passes it as a path segment.
        MyTestCard(
            test = test,
            onClick = { navController.navigate("test_creator?testId=${test.id}") },
            onShareClick = { selectedTestForLobby.value = test; showGroupDialog.value = true },
            onDeleteClick = { testToDelete.value = test; showDeleteDialog.value = true },
            onViewRiddleClick = { navController.navigate("test_player/${test.id}") }
        )
    }
}
