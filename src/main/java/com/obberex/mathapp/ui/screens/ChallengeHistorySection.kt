/*
 * Renders the daily-challenge block of a history view: a titled section whose body shows a loading
 * state, an empty message or one row per submission. Each row shows the challenge title, the
 * submission day as day/month/year and a status label with a matching colour. Tapping a row passes
 * that submission's id to navigateToDetail.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.runtime.Composable
import com.obberex.mathapp.data.model.ChallengeHistoryItem
import com.obberex.mathapp.ui.theme.AzulPrincipal
import com.obberex.mathapp.ui.theme.GrisTexto
import com.obberex.mathapp.ui.theme.RojoSecundario
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Soluciones enviadas a los retos diarios con su corrección; cada fila abre el detalle del envío
@Composable
fun ChallengeHistorySection(
    historial: List<ChallengeHistoryItem>,
    isLoading: Boolean,
    onVerMasClick: () -> Unit,
    navigateToDetail: (String) -> Unit
) {
    SectionTitle("Retos diarios", onVerMasClick)
    SectionBody(isLoading, historial.isEmpty(), "Todavía no hay retos enviados") {
        val formato = SimpleDateFormat("dd/MM/yyyy", Locale("es", "ES"))
        // Any status other than the exact upper-case strings "CORRECT" and "INCORRECT" is shown as
        // pending in grey, so a lower-case or unknown value never reads as correct.
        historial.forEach { reto ->
            HistoryRow(
                title = reto.challengeTitle,
                subtitle = formato.format(Date(reto.timestamp)),
                trailing = when (reto.status) {
                    "CORRECT" -> "Correcto"
                    "INCORRECT" -> "Incorrecto"
                    else -> "Pendiente"
                },
                trailingColor = when (reto.status) {
                    "CORRECT" -> AzulPrincipal
                    "INCORRECT" -> RojoSecundario
                    else -> GrisTexto
                },
                onClick = { navigateToDetail(reto.submissionId) }
            )
        }
    }
}
