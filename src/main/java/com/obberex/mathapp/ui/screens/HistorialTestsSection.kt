package com.obberex.mathapp.ui.screens

import androidx.compose.runtime.Composable
import com.obberex.mathapp.data.model.TestHistoryItem
import com.obberex.mathapp.ui.theme.AzulPrincipal

// Últimos tests del alumno; cada fila abre el detalle del test
@Composable
fun HistorialTestsSection(
    historial: List<TestHistoryItem>,
    isLoading: Boolean,
    onVerHistorial: () -> Unit,
    onVerDetallesTest: (String) -> Unit
) {
    SectionTitle("Historial de tests", onVerHistorial)
    SectionBody(isLoading, historial.isEmpty(), "Todavía no hay tests realizados") {
        historial.forEach { test ->
            HistoryRow(
                title = test.testTitulo,
                subtitle = "${test.fecha} · ${test.aciertos}/${test.totalPreguntas} aciertos",
                trailing = "${test.puntuacion} pts",
                trailingColor = AzulPrincipal,
                onClick = { onVerDetallesTest(test.id) }
            )
        }
    }
}
