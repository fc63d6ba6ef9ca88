/*
 * Shows every Scape Room game of the user, or of the student whose studentId is given, from
 * ProfileViewModel. Each row shows the topic, the date, the hits and misses, and whether the game
 * was won. Tapping a row opens the detail route, which is also given studentId so it reads the
 * same person's data.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.obberex.mathapp.data.model.getTopicById
import com.obberex.mathapp.navigation.Screens
import com.obberex.mathapp.ui.theme.AzulPrincipal
import com.obberex.mathapp.ui.theme.RojoSecundario
import com.obberex.mathapp.ui.viewmodel.ProfileViewModel

/**
 * Historial completo de Scape Rooms del usuario o, con studentId, del alumno que consulta el
 * profesor.
 */
@Composable
fun AllScapeHistoryScreen(
    navController: NavController,
    studentId: String?,
    viewModel: ProfileViewModel = viewModel()
) {
    // The effect is keyed on studentId, so the history loads again only when that argument
    // changes. A null studentId loads the user's own games.
    LaunchedEffect(studentId) { viewModel.cargarAllScapeRoomHistory(studentId) }
    val historial by viewModel.allScapeRoomHistory.collectAsState()
    val isLoading by viewModel.isLoadingAllScapeRooms.collectAsState()

    Scaffold(topBar = { BackTopBar("Historial de Scape Rooms", navController) }) { padding ->
        if (isLoading || historial.isEmpty()) {
            // A spinner shows while loading, and the message shows when loading ended with no
            // games.
            ScreenStatus(padding, isLoading, "Todavía no hay partidas de Scape Room.")
            return@Scaffold
        }
        LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(16.dp)) {
            // Rows are keyed by game id, which must be unique within the list.
            items(historial, key = { it.id }) { scape ->
                HistoryRow(
                    title = getTopicById(scape.temaJugado)?.label ?: scape.temaJugado,
                    subtitle = "${formatFecha(scape.fechaTimestamp.seconds * 1000)} · ${scape.aciertos} aciertos, ${scape.fallos} fallos",
                    trailing = if (scape.fueVictoria) "Victoria" else "Derrota",
                    trailingColor = if (scape.fueVictoria) AzulPrincipal else RojoSecundario
                ) { navController.navigate(Screens.ScapeRoomDetailsScreen.createRoute(scape.id, studentId)) }
            }
        }
    }
}
