package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.obberex.mathapp.data.model.Test
import com.obberex.mathapp.navigation.Screens
import com.obberex.mathapp.utils.TestCreationFlowState

class MyTestItemContent(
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
        // with a stale or null test. Editing loads the test into the creation flow and opens its
        // first step; viewing opens the test's details.
        MyTestCard(
            test = test,
            onClick = {
                TestCreationFlowState.apply {
                    tempTitle = test.titulo; tempDescription = test.descripcion
                    selectedProblemIds = test.problemas; tempTimeLimits = test.tiemposLimite.toMutableMap()
                    isEditing = true; editingTestId = test.id
                }
                navController.navigate(Screens.NewTestScreen.screen)
            },
            onShareClick = { selectedTestForLobby.value = test; showGroupDialog.value = true },
            onDeleteClick = { testToDelete.value = test; showDeleteDialog.value = true },
            onViewRiddleClick = { navController.navigate(Screens.DetallesTestScreen.createRoute(test.id)) }
        )
    }
}
