package com.obberex.mathapp.ui.screens

import androidx.compose.runtime.Composable
import com.obberex.mathapp.data.model.TeacherSessionReport
import com.obberex.mathapp.ui.theme.AzulPrincipal

// Últimas sesiones dirigidas por el profesor; cada fila abre el informe de la sesión
@Composable
fun HistorialTestsTeacherSection(
    sessions: List<TeacherSessionReport>,
    onVerHistorialDetallado: () -> Unit,
    onVerDetalleSesion: (String) -> Unit
) {
    SectionTitle("Historial de clases", onVerHistorialDetallado)
    SectionBody(false, sessions.isEmpty(), "Todavía no has dirigido ninguna sesión") {
        sessions.forEach { session ->
            HistoryRow(
                title = session.testTitulo,
                subtitle = "${session.fecha} · ${session.totalParticipantes} participantes",
                trailing = "Media ${"%.0f".format(session.mediaPuntuacion)}",
                trailingColor = AzulPrincipal,
                onClick = { onVerDetalleSesion(session.sessionId) }
            )
        }
    }
}
