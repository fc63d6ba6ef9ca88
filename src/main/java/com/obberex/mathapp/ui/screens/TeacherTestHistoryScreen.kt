/*
 * Lists every session the teacher has run. On first composition it asks TeacherProfileViewModel to
 * load the full history, then collects the list and the loading flag. It shows one HistoryRow per
 * session, and tapping a row navigates to that session's report route built from its sessionId.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.obberex.mathapp.navigation.Screens
import com.obberex.mathapp.ui.viewmodel.TeacherProfileViewModel

/**
 * Todas las sesiones de test que ha dirigido el profesor, de la más reciente a la más antigua;
 * cada una abre su informe.
 */
@Composable
fun TeacherTestHistoryScreen(navController: NavController, viewModel: TeacherProfileViewModel = viewModel()) {
    // The Unit key means the fetch runs once each time this screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { viewModel.fetchAllSessionHistory() }
    val sesiones by viewModel.allSessionHistory.collectAsState()
    val isLoading by viewModel.isLoadingHistory.collectAsState()

    Scaffold(topBar = { BackTopBar("Historial de sesiones", navController) }) { padding ->
        if (isLoading || sesiones.isEmpty()) {
            ScreenStatus(padding, isLoading, "Todavía no has dirigido ninguna sesión.")
            return@Scaffold
        }
        LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(16.dp)) {
            // sessionId is the item key, so it must be unique across the list, because LazyColumn
            // rejects duplicate keys. Example subtitle: the date, then "· 12 participantes", then
            // "· Por grupos" in group mode; the mean is rounded by "%.0f".
            items(sesiones, key = { it.sessionId }) { sesion ->
                HistoryRow(
                    title = sesion.testTitulo,
                    subtitle = "${sesion.fecha} · ${sesion.totalParticipantes} participantes" + if (sesion.groupMode) " · Por grupos" else "",
                    trailing = "Media ${"%.0f".format(sesion.mediaPuntuacion)}",
                    trailingColor = MaterialTheme.colorScheme.primary
                ) { navController.navigate(Screens.TeacherTestDetailsScreen.createRoute(sesion.sessionId)) }
            }
        }
    }
}
