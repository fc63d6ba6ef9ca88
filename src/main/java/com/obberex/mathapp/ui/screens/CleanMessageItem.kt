/*
 * Card for one sent message, with a header row holding the bold title next to the send date and
 * time, then the message body and a line naming the recipients. Recipient ids are turned into
 * names through studentNamesMap. The component keeps no state of its own and only lays out what it
 * is given.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obberex.mathapp.ui.theme.AzulPrincipal
import com.obberex.mathapp.ui.theme.GrisTexto
import com.obberex.mathapp.utils.scaledFont
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Un mensaje enviado: título, fecha, texto y los alumnos a los que va dirigido
@Composable
fun CleanMessageItem(
    title: String,
    content: String,
    timestamp: Long,
    recipientIds: List<String>,
    studentNamesMap: Map<String, String>
) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.onBackground)
    ) {
        Column(Modifier.padding(16.dp)) {
            Row {
                // The title takes the remaining width via weight, so a long title wraps while the
                // date keeps its natural width at the right end.
                Text(
                    title, modifier = Modifier.weight(1f), color = AzulPrincipal,
                    fontSize = scaledFont(16), fontWeight = FontWeight.Bold
                )
                // The timestamp is read as epoch milliseconds and formatted with a 24-hour clock
                // (HH) in Spanish locale.
                Text(
                    SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("es", "ES")).format(Date(timestamp)),
                    color = GrisTexto, fontSize = scaledFont(12)
                )
            }
            Text(content, modifier = Modifier.padding(vertical = 8.dp), color = MaterialTheme.colorScheme.onTertiary, fontSize = scaledFont(14))
            // Ids missing from the map appear as the generic "Alumno", so two unknown recipients
            // give "Para: Alumno, Alumno". An empty recipient list leaves just "Para: ".
            Text(
                "Para: " + recipientIds.joinToString(", ") { studentNamesMap[it] ?: "Alumno" },
                color = GrisTexto, fontSize = scaledFont(12)
            )
        }
    }
}
