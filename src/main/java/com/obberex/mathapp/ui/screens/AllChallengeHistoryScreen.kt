/*
 * Lists delivered daily challenges, with a status for each, from one of two ViewModels: the user's
 * own ProfileViewModel when studentId is null, or StudentProfileViewModel otherwise. Both expose
 * the same pair of flows, a list and a loading flag, so the code after the branch does not care
 * which one was used. Tapping a row opens "challenge_detail/{submissionId}".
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.obberex.mathapp.ui.viewmodel.AppViewModelProvider
import com.obberex.mathapp.ui.viewmodel.ProfileViewModel
import com.obberex.mathapp.ui.viewmodel.StudentProfileViewModel

/**
 * Todos los retos diarios entregados: los propios, o con studentId los del alumno que consulta el
 * profesor (los carga StudentProfileViewModel desde el mismo argumento de la ruta).
 */
@Composable
fun AllChallengeHistoryScreen(navController: NavController, studentId: String?) {
    // studentId no cambia mientras la pantalla está abierta, así que siempre se usa la misma rama.
    val (historial, isLoading) = if (studentId == null) {
        // The own history is requested once, when this screen enters the composition. The student
        // branch triggers no load from here.
        val model: ProfileViewModel = viewModel()
        LaunchedEffect(Unit) { model.cargarChallengeHistory() }
        // Each side collects both flows and packs them into a Pair, so one destructuring serves
        // both branches.
        model.challengeHistory.collectAsState().value to model.isLoadingChallenges.collectAsState().value
    } else {
        val model: StudentProfileViewModel = viewModel(factory = AppViewModelProvider.Factory)
        model.challengeHistory.collectAsState().value to model.isLoadingChallenges.collectAsState().value
    }

    Scaffold(topBar = { BackTopBar("Historial de retos", navController) }) { padding ->
        if (isLoading || historial.isEmpty()) {
            // The loading flag is checked first. While loading, the screen shows a spinner even if
            // the list is empty; once loading ends with no items, it shows the message. The return
            // keeps the list from being drawn.
            ScreenStatus(padding, isLoading, "Todavía no hay retos entregados.")
            return@Scaffold
        }
        LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(16.dp)) {
            // submissionId is the item key, so it must be unique in the list; LazyColumn throws on
            // duplicate keys.
            items(historial, key = { it.submissionId }) { reto ->
                val (estado, color) = challengeStatus(reto.status)
                // reto.timestamp is passed straight to formatFecha, which reads it as
                // milliseconds.
                HistoryRow(
                    title = reto.challengeTitle,
                    subtitle = "Entregado el ${formatFecha(reto.timestamp)}",
                    trailing = estado,
                    trailingColor = color
                ) { navController.navigate("challenge_detail/${reto.submissionId}") }
            }
        }
    }
}
