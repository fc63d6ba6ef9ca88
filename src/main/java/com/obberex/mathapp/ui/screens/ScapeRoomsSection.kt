/*
 * Draws the recent scape room list as a section. SectionBody gets the loading flag, whether the
 * list is empty, and the empty-list message. Each entry becomes a HistoryRow showing the topic,
 * the date with the hit and miss counts, and a win or loss tag, and tapping a row passes that
 * entry's id to onScapeClick.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.runtime.Composable
import com.obberex.mathapp.data.model.ScapeRoomHistoryItem
import com.obberex.mathapp.data.model.getTopicById
import com.obberex.mathapp.ui.theme.AzulPrincipal
import com.obberex.mathapp.ui.theme.RojoSecundario
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Últimos scape rooms jugados; cada fila abre su detalle
@Composable
fun ScapeRoomsSection(
    historial: List<ScapeRoomHistoryItem>,
    isLoading: Boolean,
    onVerMasClick: () -> Unit,
    onScapeClick: (String) -> Unit
) {
    SectionTitle("Scape rooms", onVerMasClick)
    SectionBody(isLoading, historial.isEmpty(), "Todavía no hay scape rooms jugados") {
        // One SimpleDateFormat with the Spanish locale and day/month/year pattern is built per
        // composition of the body and reused for every row.
        val formato = SimpleDateFormat("dd/MM/yyyy", Locale("es", "ES"))
        // Example row: seconds times 1000 gives the Date, and 5 hits with 2 misses gives a
        // subtitle of the form "dd/MM/yyyy · 5 aciertos · 2 fallos"; a win is tagged blue, a loss
        // red.
        historial.forEach { scape ->
            HistoryRow(
                title = getTopicById(scape.temaJugado)?.label ?: scape.temaJugado,
                subtitle = formato.format(Date(scape.fechaTimestamp.seconds * 1000)) +
                    " · ${scape.aciertos} aciertos · ${scape.fallos} fallos",
                trailing = if (scape.fueVictoria) "Victoria" else "Derrota",
                trailingColor = if (scape.fueVictoria) AzulPrincipal else RojoSecundario,
                onClick = { onScapeClick(scape.id) }
            )
        }
    }
}
