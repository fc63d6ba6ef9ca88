/*
 * Renders one topic's test result as a full-width card. A row holds the topic's display name and
 * the hits/total score with its percentage, and below it a progress bar is filled to that
 * percentage and coloured by whether it reaches half.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obberex.mathapp.data.model.getTopicById
import com.obberex.mathapp.data.model.TopicResult
import com.obberex.mathapp.ui.theme.AzulPrincipal
import com.obberex.mathapp.ui.theme.RojoSecundario
import com.obberex.mathapp.utils.scaledFont

// Resultado de un test en un tema: aciertos sobre el total y su barra de progreso
@Composable
fun TopicCardEnhanced(topic: TopicResult) {
    // The percentage is an integer, truncated rather than rounded: 7 hits out of 9 gives 700 / 9 =
    // 77. A total of zero yields 0 instead of dividing by zero.
    val porcentaje = if (topic.total > 0) topic.aciertos * 100 / topic.total else 0
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.onBackground)
    ) {
        Column(Modifier.padding(16.dp)) {
            Row {
                // Shows the label of the matching topic, or the raw topic id when getTopicById
                // finds none. weight(1f) gives the name the spare width, so the score stays at the
                // right end of the row.
                Text(
                    getTopicById(topic.tema)?.label ?: topic.tema, modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onTertiary, fontSize = scaledFont(15), fontWeight = FontWeight.SemiBold
                )
                Text("${topic.aciertos}/${topic.total} · $porcentaje %", fontSize = scaledFont(14), fontWeight = FontWeight.Bold)
            }
            // The bar reuses the truncated percentage, so 77 fills 0.77 of it. A result of 50 % or
            // more is drawn in AzulPrincipal and anything lower in RojoSecundario.
            LinearProgressIndicator(
                progress = { porcentaje / 100f },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                color = if (porcentaje >= 50) AzulPrincipal else RojoSecundario
            )
        }
    }
}
