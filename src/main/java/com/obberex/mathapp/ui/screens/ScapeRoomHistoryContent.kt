/*
 * Supplies the escape-room history card for the student profile. profileScapeRoomsCard returns a
 * ColumnScope lambda calling ScapeRoomHistoryContent, which reads the history and loading values
 * from State and hands them to ScapeRoomsSection with two navigation callbacks.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.obberex.mathapp.data.model.ScapeRoomHistoryItem
import com.obberex.mathapp.navigation.Screens

@Composable
private fun ScapeRoomHistoryContent(
    navController: NavHostController,
    scapeRoomHistory: State<List<ScapeRoomHistoryItem>>,
    isLoadingScapeRooms: State<Boolean>
) {
    val scapeRoomHistoryList = scapeRoomHistory.value
    val isLoading = isLoadingScapeRooms.value
    // Both callbacks are remembered per navController, keeping their identity stable across
    // recompositions; this one opens the full list at the fixed allScapeHistory route.
    val onVerHistorial = remember(navController) {
        { navController.navigate("allScapeHistory") }
    }
    // The detail route comes from Screens.ScapeRoomDetailsScreen.createRoute with the clicked
    // scape ID.
    val onVerDetallesScapeRoom = remember(navController) {
        { scapeId: String ->
            navController.navigate(Screens.ScapeRoomDetailsScreen.createRoute(scapeId))
        }
    }
    ScapeRoomsSection(
        historial = scapeRoomHistoryList,
        isLoading = isLoading,
        onVerMasClick = onVerHistorial,
        onScapeClick = onVerDetallesScapeRoom
    )
}

// Contenido de la tarjeta de scape rooms del perfil del alumno
internal fun profileScapeRoomsCard(
    navController: NavHostController,
    scapeRoomHistory: State<List<ScapeRoomHistoryItem>>,
    isLoadingScapeRooms: State<Boolean>
): @Composable ColumnScope.() -> Unit = { ScapeRoomHistoryContent(navController, scapeRoomHistory, isLoadingScapeRooms) }
