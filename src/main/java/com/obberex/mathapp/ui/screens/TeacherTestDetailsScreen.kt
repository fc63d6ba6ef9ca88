/*
 * Shows the report of one teacher-run session from a single uiState flow. While loading, or when
 * there is no report, it shows ScreenStatus. Otherwise a LazyColumn shows a first item with the
 * summary card and ranking title, followed by one row per entry of studentsUi. Each row is drawn
 * by TeacherIndexedStudentItem, which gets the row list, the view model and the whole state.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.obberex.mathapp.ui.viewmodel.AppViewModelProvider
import com.obberex.mathapp.ui.viewmodel.TeacherTestDetailsViewModel
import com.obberex.mathapp.utils.scaledFont

/**
 * Informe de una sesión dirigida por el profesor: resumen y clasificación de alumnos (o grupos);
 * al pulsar una fila se despliega el detalle de sus respuestas.
 */
@Composable
fun TeacherTestDetailsScreen(
    navController: NavController,
    viewModel: TeacherTestDetailsViewModel = viewModel(factory = AppViewModelProvider.Factory)
) {
    // The State is kept unwrapped because the whole object is passed to each row helper below.
    val state = viewModel.uiState.collectAsState()

    Scaffold(topBar = { BackTopBar("Informe de la sesión", navController) }) { padding ->
        val report = state.value.report
        // report is copied into a local value so the null check smart-casts it for the rest of the
        // block.
        if (state.value.isLoading || report == null) {
            ScreenStatus(padding, state.value.isLoading, state.value.error ?: "No se encontró la sesión.")
            return@Scaffold
        }
        val filas = state.value.studentsUi
        LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(16.dp)) {
            item {
                CardSection {
                    Text(report.testTitulo, fontSize = scaledFont(22), fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
                    // The mode label comes from groupMode and follows the date and a separator.
                    Text(
                        "${report.fecha} · " + if (report.groupMode) "Por grupos" else "Individual",
                        fontSize = scaledFont(14),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Spacer(Modifier.height(12.dp))
                    Row(Modifier.fillMaxWidth()) {
                        StatItem(Modifier.weight(1f), report.totalParticipantes.toString(), "Participantes")
                        // "%.0f" rounds the mean half up to a whole number using the default
                        // locale, so 7.5 shows as "8".
                        StatItem(Modifier.weight(1f), "%.0f".format(report.mediaPuntuacion), "Media")
                    }
                }
                Spacer(Modifier.height(8.dp))
                // The ranking title changes with groupMode, since the rows are groups instead of
                // students in that mode.
                SectionTitle(if (report.groupMode) "Clasificación por grupos" else "Clasificación")
                Spacer(Modifier.height(8.dp))
            }
            // Items are counted, not keyed, so rows are identified by position. Each index from 0
            // to filas.size - 1 goes to a new TeacherIndexedStudentItem built from the same list,
            // view model and state.
            items(filas.size) { index ->
                with(TeacherIndexedStudentItem(filas, viewModel, state)) { Content(index) }
            }
        }
    }
}
