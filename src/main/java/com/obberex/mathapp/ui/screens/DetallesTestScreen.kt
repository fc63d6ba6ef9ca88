/*
 * Read-only preview of one test loaded by DetallesTestViewModel. It shows a spinner while loading,
 * the error text if there is one, and otherwise a header card followed by one card per problem.
 * The header sums every problem's time limit for the total. Each problem card shows its number,
 * time limit, topic and type, then the statement and a solution view chosen by the problem type.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.obberex.mathapp.data.model.ProblemType
import com.obberex.mathapp.data.model.TestProblemModel
import com.obberex.mathapp.data.model.getTopicById
import com.obberex.mathapp.data.model.toLabel
import com.obberex.mathapp.ui.theme.GrisTexto
import com.obberex.mathapp.ui.viewmodel.AppViewModelProvider
import com.obberex.mathapp.ui.viewmodel.DetallesTestViewModel
import com.obberex.mathapp.utils.MathText
import com.obberex.mathapp.utils.scaledFont

/**
 * Vista previa de un test: título, descripción y cada problema con su solución y su tiempo límite.
 */
@Composable
fun DetallesTestScreen(
    navController: NavController,
    viewModel: DetallesTestViewModel = viewModel(factory = AppViewModelProvider.Factory)
) {
    val uiState by viewModel.uiState.collectAsState()

    Scaffold(
        topBar = { BackTopBar("Detalles del Test", navController) }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The test is copied to a local because uiState is a delegated property, whose members
            // cannot be smart-cast. The error branch uses !! for the same reason.
            val test = uiState.test
            // The order of checks matters: loading hides any error or stale test, and an error
            // hides the test. With no loading, no error and no test, nothing is drawn.
            if (uiState.isLoading) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            } else if (uiState.error != null) {
                Text(
                    text = uiState.error!!,
                    color = MaterialTheme.colorScheme.error,
                    fontSize = scaledFont(16),
                    modifier = Modifier.align(Alignment.Center).padding(16.dp)
                )
            } else if (test != null) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 24.dp)
                ) {
                    item {
                        CardSection {
                            Text(test.titulo, fontSize = scaledFont(24), fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
                            // The description and its spacer are skipped when blank, so an empty
                            // or whitespace description leaves no gap.
                            if (test.descripcion.isNotBlank()) {
                                Spacer(Modifier.height(4.dp))
                                Text(test.descripcion, fontSize = scaledFont(16), color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                            Spacer(Modifier.height(8.dp))
                            // The total is the sum of tiempoLimite over all problems. Limits of
                            // 30, 45 and 60 give "3 problemas · 135 s en total", and an empty list
                            // gives "0 problemas · 0 s en total".
                            Text(
                                "${uiState.problems.size} problemas · ${uiState.problems.sumOf { it.tiempoLimite }} s en total",
                                fontSize = scaledFont(14),
                                color = GrisTexto
                            )
                        }
                    }
                    // Problems are keyed by id, which must be unique in the list. Numbering is
                    // 1-based from the list index, so it follows list order.
                    itemsIndexed(uiState.problems, key = { _, p -> p.id }) { index, problem ->
                        CardSection { TestProblemPreview(index + 1, problem) }
                    }
                }
            }
        }
    }
}

/**
 * Lays out one problem card. valueOf throws for any name that is not a ProblemType constant,
 * including a different casing, and the catch turns every such failure into INPUT.
 */
@Composable
private fun TestProblemPreview(number: Int, problem: TestProblemModel) {
    // Un tipo desconocido se muestra como respuesta simple, igual que en los detalles del problema.
    val problemType = try { ProblemType.valueOf(problem.tipo) } catch (e: Exception) { ProblemType.INPUT }
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The title takes the free width via weight, which keeps the timer icon and seconds at the
        // right end.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "$number. ${problem.titulo}",
                fontSize = scaledFont(18),
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.weight(1f)
            )
            Icon(Icons.Default.Timer, contentDescription = "Tiempo límite", tint = GrisTexto)
            Spacer(Modifier.width(4.dp))
            Text("${problem.tiempoLimite} s", fontSize = scaledFont(14), color = GrisTexto)
        }
        // Topic ids without a known topic fall back to the raw id. The type label comes from the
        // resolved type, so an unrecognised tipo shows the INPUT label.
        Text(
            "${getTopicById(problem.tema)?.label ?: problem.tema} · ${problemType.toLabel()}",
            fontSize = scaledFont(13),
            color = GrisTexto
        )
        MathText(problem.enunciado, color = MaterialTheme.colorScheme.onSurface, fontSize = scaledFont(16))
        // TEST passes the options and solucionTest to TestSolutionView, and INPUT passes
        // solucionRespuesta to InputSolutionView. IMAGE reads no solution field and shows only a
        // note.
        when (problemType) {
            ProblemType.TEST -> TestSolutionView(problem.opciones, problem.solucionTest)
            ProblemType.INPUT -> InputSolutionView(problem.solucionRespuesta)
            ProblemType.IMAGE -> Text("La respuesta a este problema es una imagen.", fontSize = scaledFont(14), color = GrisTexto)
        }
    }
}
