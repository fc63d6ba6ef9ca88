package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.obberex.mathapp.ui.theme.AzulPrincipal
import com.obberex.mathapp.ui.theme.GrisTexto
import com.obberex.mathapp.utils.scaledFont

// Tarjeta que enmarca cada sección de los perfiles
@Composable
fun CardSection(content: @Composable ColumnScope.() -> Unit) {
    // The container takes the theme's onBackground colour, which is why the text inside the rows
    // uses onTertiary instead of onSurface.
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.onBackground)
    ) {
        // Content is a ColumnScope lambda, so callers can use weight and align as direct children
        // of the column.
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp), content = content)
    }
}

// Título de una sección, con "Ver todo" si se puede abrir la lista completa
@Composable
internal fun SectionTitle(title: String, onVerTodo: (() -> Unit)? = null) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            title, modifier = Modifier.weight(1f), color = AzulPrincipal,
            fontSize = scaledFont(18), fontWeight = FontWeight.Bold
        )
        // Passing null hides the button, and the title then fills the whole row.
        if (onVerTodo != null) TextButton(onClick = onVerTodo) { Text("Ver todo") }
    }
}

// Muestra la carga, el texto de lista vacía o el contenido
@Composable
internal fun SectionBody(isLoading: Boolean, isEmpty: Boolean, emptyText: String, content: @Composable () -> Unit) {
    // Loading is checked before empty. So isLoading true with isEmpty true shows the spinner, and
    // content runs only when both are false.
    when {
        isLoading -> Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(Modifier.size(28.dp))
        }
        isEmpty -> Text(emptyText, color = GrisTexto, fontSize = scaledFont(14), modifier = Modifier.padding(vertical = 8.dp))
        else -> content()
    }
}

// Fila de un historial: título, detalle y un resultado a la derecha
@Composable
internal fun HistoryRow(title: String, subtitle: String, trailing: String, trailingColor: Color, onClick: () -> Unit) {
    // clickable comes before padding, so the touch and ripple area includes the 8 dp vertical
    // padding.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) keeps the trailing result at the right edge. A long title is cut to one line
        // with an ellipsis instead of pushing the result out.
        Column(Modifier.weight(1f)) {
            Text(
                title, color = MaterialTheme.colorScheme.onTertiary, fontSize = scaledFont(15),
                fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            Text(subtitle, color = GrisTexto, fontSize = scaledFont(12))
        }
        Text(trailing, color = trailingColor, fontSize = scaledFont(14), fontWeight = FontWeight.Bold)
    }
    // The divider is a sibling of the Row, not part of it, so it is drawn after each row in the
    // caller's layout; inside a LazyColumn item both belong to the same item.
    HorizontalDivider()
}
