/*
 * A teacher's inbox of solutions waiting for correction, driven by the uiState of
 * TeacherInboxViewModel. Loading, error, empty and list are shown as separate states. Tapping a
 * card navigates to "mensaje/{submissionId}". The list is refreshed through a flag in this entry's
 * SavedStateHandle: the correction screen sets "shouldRefresh" to true, the collector here
 * reloads, and it clears the flag.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.obberex.mathapp.data.model.InboxSubmission
import com.obberex.mathapp.ui.theme.AzulSuave
import com.obberex.mathapp.ui.theme.GrisTexto
import com.obberex.mathapp.ui.viewmodel.TeacherInboxViewModel
import com.obberex.mathapp.utils.scaledFont

/**
 * Buzón del profesor: las soluciones pendientes de corregir de sus retos, cada una con el alumno
 * que la envió. Al tocar una se abre su corrección.
 */
@Composable
fun BuzonProfesor(
    navController: NavController,
    viewModel: TeacherInboxViewModel = viewModel()
) {
    val uiState by viewModel.uiState.collectAsState()

    // Al volver de una corrección, la pantalla de detalle deja "shouldRefresh" y se recarga la lista.
    val savedStateHandle = navController.currentBackStackEntry?.savedStateHandle
    // Keyed on the handle, the collector starts again only if the entry changes. While the screen
    // is shown it keeps listening for the flag.
    LaunchedEffect(savedStateHandle) {
        // getStateFlow emits the current value first, so a flag already set before this collector
        // started still triggers a reload.
        savedStateHandle?.getStateFlow("shouldRefresh", false)?.collect { refresh ->
            if (refresh) {
                viewModel.loadPendingSubmissions()
                // The flag is set back to false after the reload. Otherwise the next collection of
                // the same handle would see true and load again.
                savedStateHandle["shouldRefresh"] = false
            }
        }
    }

    Scaffold(
        topBar = { BackTopBar("Buzón de retos", navController) }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The checks run in order: loading, then error, then empty, then the list. An error
            // therefore hides the list even if uiState still holds submissions.
            if (uiState.isLoading) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            } else if (uiState.error != null) {
                Text(
                    "Error: ${uiState.error}",
                    color = MaterialTheme.colorScheme.error,
                    fontSize = scaledFont(16),
                    modifier = Modifier.align(Alignment.Center).padding(16.dp)
                )
            } else if (uiState.submissions.isEmpty()) {
                Text(
                    "No hay soluciones pendientes de corregir.",
                    color = GrisTexto,
                    fontSize = scaledFont(16),
                    modifier = Modifier.align(Alignment.Center).padding(16.dp)
                )
            } else {
                LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // submissionId keys the items and must be unique among the pending
                    // submissions.
                    items(uiState.submissions, key = { it.submissionId }) { submission ->
                        SubmissionRow(submission) { navController.navigate("mensaje/${submission.submissionId}") }
                    }
                }
            }
        }
    }
}

/**
 * One pending submission as a card. The whole card is clickable, and it shows the student's
 * avatar, name, the challenge title and the send date.
 */
@Composable
private fun SubmissionRow(submission: InboxSubmission, onClick: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable { onClick() },
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = AzulSuave)
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // The photo is passed on as is to StudentAvatar, with a size of 48.
            StudentAvatar(submission.studentPhotoUrl, size = 48)
            Spacer(Modifier.width(12.dp))
            // weight(1f) lets the text column take the free width and keeps the arrow at the end
            // of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(submission.studentName, fontWeight = FontWeight.Bold, fontSize = scaledFont(16), color = MaterialTheme.colorScheme.onSurface)
                Text(submission.challengeTitle, fontSize = scaledFont(14), color = MaterialTheme.colorScheme.onSurfaceVariant)
                // submission.date is read as milliseconds by formatFecha.
                Text(formatFecha(submission.date), fontSize = scaledFont(12), color = GrisTexto)
            }
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Corregir")
        }
    }
}
