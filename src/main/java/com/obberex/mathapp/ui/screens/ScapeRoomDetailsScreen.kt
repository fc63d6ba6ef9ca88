/*
 * Shows the result of one scape room game. It collects the details, loading flag and error from
 * the view model, and shows ScreenStatus while loading or when no details arrived. Otherwise it
 * merges the per-topic hit and miss maps into TopicResult entries. It then draws a scrolling
 * column: a summary card with a win or loss headline, the topic, the play date and three counters,
 * followed by one TopicCardEnhanced per topic.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.obberex.mathapp.data.model.TopicResult
import com.obberex.mathapp.data.model.getTopicById
import com.obberex.mathapp.ui.theme.AzulPrincipal
import com.obberex.mathapp.ui.theme.RojoSecundario
import com.obberex.mathapp.ui.viewmodel.AppViewModelProvider
import com.obberex.mathapp.ui.viewmodel.ScapeRoomDetailsViewModel
import com.obberex.mathapp.utils.scaledFont

/**
 * Resultado de una partida de Scape Room (propia, o de un alumno si la ruta trae studentId).
 */
@Composable
fun ScapeRoomDetailsScreen(
    navController: NavController,
    viewModel: ScapeRoomDetailsViewModel = viewModel(factory = AppViewModelProvider.Factory)
) {
    // Each flow is collected on its own, so a change in any of the three recomposes the screen.
    val scape by viewModel.scapeDetails.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val error by viewModel.error.collectAsState()

    Scaffold(topBar = { BackTopBar("Detalle del Scape Room", navController) }) { padding ->
        val detalle = scape
        // Copying scape into the local detalle lets the null check smart-cast it. While isLoading
        // is true the status view wins even if details are already present. A null error falls
        // back to the fixed not-found text.
        if (isLoading || detalle == null) {
            ScreenStatus(padding, isLoading, error ?: "No se encontró la partida.")
            return@Scaffold
        }
        // Solo el modo caos guarda aciertos y fallos por tema; una partida normal es toda de su tema.
        // Los temas van con su identificador, como en los resultados de los tests.
        val temas = (detalle.aciertosPorTema.keys + detalle.fallosPorTema.keys).map { tema ->
            val aciertos = detalle.aciertosPorTema[tema] ?: 0
            // Adding the two key sets gives a Set, so each topic appears once even if it is in
            // both maps, and a count missing from one map is taken as 0. Example: aciertos {a=3}
            // and fallos {a=1, b=2} give TopicResult(a, 3, 4) and TopicResult(b, 0, 2).
            TopicResult(tema, aciertos, aciertos + (detalle.fallosPorTema[tema] ?: 0))
        }
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The headline text and its colour both follow fueVictoria: blue for a win, red
            // otherwise.
            CardSection {
                Text(
                    if (detalle.fueVictoria) "¡Scape Room superado!" else "Scape Room no superado",
                    fontSize = scaledFont(22),
                    fontWeight = FontWeight.Bold,
                    color = if (detalle.fueVictoria) AzulPrincipal else RojoSecundario
                )
                // When getTopicById finds no topic, the raw topic id is shown instead.
                Text(getTopicById(detalle.temaJugado)?.label ?: detalle.temaJugado, fontSize = scaledFont(16), fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onTertiary)
                // The timestamp's seconds are multiplied by 1000 to give the milliseconds
                // formatFecha receives, so any sub-second part is dropped; 90 s becomes 90000 ms.
                Text("Jugado el ${formatFecha(detalle.fechaTimestamp.seconds * 1000)}", fontSize = scaledFont(14), color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(12.dp))
                // Each of the three StatItems has weight 1f, so they split the row width equally.
                Row(Modifier.fillMaxWidth()) {
                    StatItem(Modifier.weight(1f), detalle.aciertos.toString(), "Aciertos")
                    StatItem(Modifier.weight(1f), detalle.fallos.toString(), "Fallos")
                    StatItem(Modifier.weight(1f), detalle.totalNiveles.toString(), "Salas")
                }
            }
            // The section title is only drawn when at least one topic came out of the merge.
            if (temas.isNotEmpty()) {
                SectionTitle("Resultados por tema")
                temas.forEach { TopicCardEnhanced(topic = it) }
            }
        }
    }
}
