/*
 * Shows one finished test from the history. It collects the details, loading flag and error, and
 * shows ScreenStatus while loading or when no details arrived. Otherwise a LazyColumn shows a
 * summary card with four StatItems and a section title. Each per-topic result then gets its own
 * item drawn by TestDetailsTopicItem, or a note is shown when there are none.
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
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.obberex.mathapp.ui.viewmodel.AppViewModelProvider
import com.obberex.mathapp.ui.viewmodel.TestDetailsViewModel
import com.obberex.mathapp.utils.scaledFont

/**
 * Resultado de un test del historial (propio, o de un alumno si la ruta trae studentId): resumen
 * y una tarjeta por tema.
 */
@Composable
fun TestDetailsScreen(
    navController: NavController,
    viewModel: TestDetailsViewModel = viewModel(factory = AppViewModelProvider.Factory)
) {
    // The three flows are collected separately, and any of them changing recomposes the screen.
    val test by viewModel.testDetails.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val error by viewModel.error.collectAsState()

    Scaffold(topBar = { BackTopBar("Detalle del test", navController) }) { padding ->
        val detalle = test
        // detalle is a local copy so the null check smart-casts it. Loading wins over details that
        // are already present, and a null error falls back to the fixed not-found text.
        if (isLoading || detalle == null) {
            ScreenStatus(padding, isLoading, error ?: "No se encontró el test.")
            return@Scaffold
        }
        val temas = detalle.resultadosPorTema
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp)
        ) {
            item {
                CardSection {
                    Text(detalle.testTitulo, fontSize = scaledFont(22), fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
                    Text("Realizado el ${detalle.fecha}", fontSize = scaledFont(14), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.height(12.dp))
                    Row(Modifier.fillMaxWidth()) {
                        StatItem(Modifier.weight(1f), detalle.puntuacion.toString(), "Puntos")
                        // Hits are shown over total questions, for example "7/10".
                        StatItem(Modifier.weight(1f), "${detalle.aciertos}/${detalle.totalPreguntas}", "Aciertos")
                        StatItem(Modifier.weight(1f), detalle.fallos.toString(), "Fallos")
                        // Seconds become m:ss with a zero-padded second part, so 125 gives "2:05".
                        // Minutes are not capped, so 3725 gives "62:05".
                        StatItem(Modifier.weight(1f), "%d:%02d".format(detalle.tiempoSegundos / 60, detalle.tiempoSegundos % 60), "Tiempo")
                    }
                }
                Spacer(Modifier.height(8.dp))
                SectionTitle("Resultados por tema")
                Spacer(Modifier.height(8.dp))
            }
            // The note is added as its own item; with an empty list the items call below adds
            // nothing.
            if (temas.isEmpty()) {
                item { Text("Este test no tiene resultados por tema.", fontSize = scaledFont(14)) }
            }
            // Topic items are counted by position with no key, and each index goes to a new
            // TestDetailsTopicItem built from the same list.
            items(temas.size) { index ->
                with(TestDetailsTopicItem(temas)) { Content(index) }
            }
        }
    }
}
