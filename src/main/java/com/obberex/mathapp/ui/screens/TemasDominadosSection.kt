/*
 * Shows the hit rate for each practised topic. It takes the porTemas map from the stats, or an
 * empty map when the stats are null, and sorts the entries from highest to lowest percentage. For
 * each topic it draws the label, the percentage with hits over total questions, and a coloured
 * progress bar.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obberex.mathapp.data.model.getTopicById
import com.obberex.mathapp.data.model.UserStats
import com.obberex.mathapp.ui.theme.AzulPrincipal
import com.obberex.mathapp.ui.theme.RojoSecundario
import com.obberex.mathapp.utils.scaledFont

// Porcentaje de aciertos por tema, de mejor a peor
@Composable
fun TemasDominadosSection(userStats: UserStats?, isLoadingStats: Boolean) {
    SectionTitle("Temas dominados")
    // sortedByDescending is stable, so topics with equal percentages keep the map's order.
    val temas = userStats?.porTemas.orEmpty().entries.sortedByDescending { it.value.porcentaje }
    SectionBody(isLoadingStats, temas.isEmpty(), "Todavía no hay temas practicados") {
        temas.forEach { (tema, stats) ->
            Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                Row(Modifier.fillMaxWidth()) {
                    Text(
                        getTopicById(tema)?.label ?: tema, modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onTertiary, fontSize = scaledFont(14)
                    )
                    // toInt truncates, so 66.7 is shown as "66 %".
                    Text("${stats.porcentaje.toInt()} % (${stats.aciertos}/${stats.totalPreguntas})", fontSize = scaledFont(13))
                }
                // porcentaje is on a 0 to 100 scale and is divided by 100 for the 0 to 1 progress
                // value. The bar is blue from 50 up and red below, so 49.9 is red.
                LinearProgressIndicator(
                    progress = { stats.porcentaje / 100f },
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    color = if (stats.porcentaje >= 50f) AzulPrincipal else RojoSecundario
                )
            }
        }
    }
}
