/*
 * Draws one room of a lazy room list as a RoomSphere, alternately aligned left or right, and links
 * its click to navigation. Both the composable and handleRoomClick compare the room's level with
 * the current level held in the shared UI state.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.obberex.mathapp.navigation.Screens
import com.obberex.mathapp.ui.viewmodel.RoomData
import com.obberex.mathapp.ui.viewmodel.RoomSelectUiState

@Composable
internal fun LazyItemScope.RoomItemContent(
    items: List<RoomData>,
    uiState: State<RoomSelectUiState>,
    navController: NavController,
    index: Int
) {
    // The index must be within items, otherwise this throws IndexOutOfBoundsException.
    val room = items[index]
    // Rooms alternate between the left and right edge of the list.
    val alignment = if (index % 2 == 0) Alignment.CenterStart else Alignment.CenterEnd

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 48.dp),
        contentAlignment = alignment
    ) {
        val isCurrent = room.levelNumber == uiState.value.currentLevel
        // A failed room is locked even at the current level, so with currentLevel 3 a failed
        // level-3 room is both current and locked.
        val isLocked = room.levelNumber > uiState.value.currentLevel || room.isFailed
        // The keys only rebuild the lambda when a reference changes, but it reads uiState.value at
        // click time, so later level changes still apply.
        val onClick = remember(room, uiState, navController) {
            { handleRoomClick(room, navController, uiState) }
        }

        RoomSphere(
            roomData = room,
            isCurrent = isCurrent,
            isLocked = isLocked,
            onClick = onClick
        )
    }
}

// Abre el problema de la sala actual a través de problemRouter/{problemId}; las demás salas no
// hacen nada.
internal fun handleRoomClick(room: RoomData, navController: NavController, uiState: State<RoomSelectUiState>) {
    if (room.levelNumber == uiState.value.currentLevel) {
        navController.navigate(Screens.ProblemRouterScreen.createRoute(room.problemId))
    }
}
