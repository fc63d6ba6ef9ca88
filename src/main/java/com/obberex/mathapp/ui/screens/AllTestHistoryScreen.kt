/*
 * Shows the whole test history of the user, or of the student given by studentId, from
 * ProfileViewModel. Each row shows the title, the date, the score and the hits out of the total
 * questions. Tapping a row opens the test detail route and passes studentId on.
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
import com.obberex.mathapp.ui.viewmodel.ProfileViewModel

/**
 * Historial completo de tests del usuario o, con studentId, del alumno que consulta el profesor.
 */
@Composable
fun AllTestHistoryScreen(
    navController: NavController,
    studentId: String?,
    viewModel: ProfileViewModel = viewModel()
) {
    // Keyed on studentId: the history is requested again only if that argument changes, and null
    // means the user's own tests.
    LaunchedEffect(studentId) { viewModel.cargarAllTestHistory(studentId) }
    val historial by viewModel.allTestHistory.collectAsState()
    val isLoading by viewModel.isLoadingAllTestHistory.collectAsState()

    Scaffold(topBar = { BackTopBar("Historial de tests", navController) }) { padding ->
        if (isLoading || historial.isEmpty()) {
            // The spinner wins while loading; the message shows only after loading ends with an
            // empty list.
            ScreenStatus(padding, isLoading, "Todavía no hay tests en el historial.")
            return@Scaffold
        }
        LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(16.dp)) {
            // Test ids key the rows and must be unique.
            items(historial, key = { it.id }) { test ->
                HistoryRow(
                    title = test.testTitulo,
                    subtitle = "${test.fecha} · ${test.puntuacion} puntos",
                    trailing = "${test.aciertos}/${test.totalPreguntas}",
                    trailingColor = MaterialTheme.colorScheme.primary
                ) { navController.navigate(Screens.TestDetailsScreen.createRoute(test.id, studentId)) }
            }
        }
    }
}
