/*
 * Shows the student's overall counts under a section title, and uses a default UserStats when none
 * has loaded.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.obberex.mathapp.data.model.UserStats

// Cifras globales del alumno: partidas, preguntas, aciertos y porcentaje de acierto
@Composable
fun PreguntasStats(userStats: UserStats?, isLoadingStats: Boolean) {
    SectionTitle("Estadísticas")
    val stats = userStats ?: UserStats()
    SectionBody(isLoadingStats, false, "") {
        // The percentage is an integer and is truncated: 7 correct out of 9 gives 700 / 9 = 77.
        // With no questions it shows 0 and never divides by zero.
        val porcentaje = if (stats.globalTotalPreguntas > 0) stats.globalAciertos * 100 / stats.globalTotalPreguntas else 0
        Row(Modifier.fillMaxWidth()) {
            StatItem(Modifier.weight(1f), stats.totalPartidas.toString(), "Partidas")
            StatItem(Modifier.weight(1f), stats.globalTotalPreguntas.toString(), "Preguntas")
            StatItem(Modifier.weight(1f), stats.globalAciertos.toString(), "Aciertos")
            StatItem(Modifier.weight(1f), "$porcentaje %", "Acierto")
        }
    }
}
