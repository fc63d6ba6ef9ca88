package com.obberex.mathapp.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obberex.mathapp.data.model.TestHistoryItem
import com.obberex.mathapp.data.model.getTopicById
import com.obberex.mathapp.ui.theme.AzulPrincipal
import com.obberex.mathapp.ui.theme.GrisTexto
import com.obberex.mathapp.utils.scaledFont

/**
 * Puesto de un alumno o grupo en el informe de una sesión. Al pulsarla se despliega el detalle del
 * test (aciertos, tiempo y resultado por tema), que se carga al abrirla por primera vez.
 */
@Composable
fun ExpandableStudentCard(
    index: Int,
    nombreDisplay: String,
    puntuacion: Int,
    miembrosNombres: List<String>,
    esGrupo: Boolean,
    isExpanded: Boolean,
    detalle: TestHistoryItem?,
    isLoading: Boolean,
    onToggle: () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onToggle),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.onBackground)
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("$index.", color = AzulPrincipal, fontSize = scaledFont(16), fontWeight = FontWeight.Bold)
                Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                    Text(nombreDisplay, color = MaterialTheme.colorScheme.onTertiary, fontSize = scaledFont(16), fontWeight = FontWeight.SemiBold)
                    if (esGrupo) Text(miembrosNombres.joinToString(", "), color = GrisTexto, fontSize = scaledFont(12))
                }
                Text("$puntuacion pts", color = AzulPrincipal, fontSize = scaledFont(15), fontWeight = FontWeight.Bold)
                Icon(if (isExpanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore, contentDescription = null)
            }
            AnimatedVisibility(visible = isExpanded) {
                Column(Modifier.padding(top = 8.dp)) {
                    when {
                        isLoading -> CircularProgressIndicator(Modifier.size(24.dp))
                        detalle == null -> Text("No hay detalles de este test", color = GrisTexto, fontSize = scaledFont(13))
                        else -> {
                            Text(
                                "Aciertos: ${detalle.aciertos} · Fallos: ${detalle.fallos} · Preguntas: ${detalle.totalPreguntas}",
                                fontSize = scaledFont(13)
                            )
                            Text("Tiempo: ${detalle.tiempoSegundos / 60} min ${detalle.tiempoSegundos % 60} s", fontSize = scaledFont(13))
                            detalle.resultadosPorTema.forEach { tema ->
                                Text(
                                    "• ${getTopicById(tema.tema)?.label ?: tema.tema}: ${tema.aciertos}/${tema.total}",
                                    color = GrisTexto, fontSize = scaledFont(13)
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
