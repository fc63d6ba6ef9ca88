/*
 * Builds two kinds of test card on one private TestCard. TestCard draws the title, an optional
 * description, the problem count and a row of action icons supplied by the caller. On MyTestCard a
 * tap on the card body calls onClick, and the icons view, share and delete. On SharedTestCard both
 * the card body and the eye icon call onViewRiddleClick, and the play icon calls onChallengeClick.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.obberex.mathapp.data.model.Test
import com.obberex.mathapp.ui.theme.AzulPrincipal
import com.obberex.mathapp.ui.theme.GrisTexto
import com.obberex.mathapp.ui.theme.RojoSecundario
import com.obberex.mathapp.utils.scaledFont

// Test propio: pulsar la tarjeta lo edita; los iconos lo muestran, lo comparten en una sesión y lo
// borran.
@Composable
fun MyTestCard(
    test: Test,
    onClick: () -> Unit,
    onShareClick: () -> Unit,
    onDeleteClick: () -> Unit,
    onViewRiddleClick: () -> Unit
) {
    // The trailing lambda is the actions slot, which TestCard composes inside a Row at the right
    // of the count line.
    TestCard(test, onClick) {
        IconButton(onClick = onViewRiddleClick) { Icon(Icons.Default.Visibility, contentDescription = "Ver test") }
        IconButton(onClick = onShareClick) { Icon(Icons.Default.Share, contentDescription = "Compartir") }
        // Only the delete icon gets a tint: red, to set it apart from the others.
        IconButton(onClick = onDeleteClick) {
            Icon(Icons.Default.Delete, contentDescription = "Borrar", tint = RojoSecundario)
        }
    }
}

// Test de otro profesor: solo se puede ver o lanzar en una sesión.
@Composable
fun SharedTestCard(
    test: Test,
    onChallengeClick: () -> Unit,
    onViewRiddleClick: () -> Unit
) {
    // The card body and the eye icon are wired to the same callback, so both open the test view.
    TestCard(test, onViewRiddleClick) {
        IconButton(onClick = onViewRiddleClick) { Icon(Icons.Default.Visibility, contentDescription = "Ver test") }
        IconButton(onClick = onChallengeClick) { Icon(Icons.Default.PlayArrow, contentDescription = "Lanzar") }
    }
}

/**
 * onClick makes the whole card clickable; the icon buttons inside handle their own taps.
 */
@Composable
private fun TestCard(test: Test, onClick: () -> Unit, actions: @Composable () -> Unit) {
    // Same colours as the problem cards: light blue, or the primary blue at half opacity in dark.
    val cardColor = if (isSystemInDarkTheme()) AzulPrincipal.copy(alpha = 0.5f) else Color(0xFFE3F2FD)
    // Elevation is zero and the corners are rounded by 16 dp, so the card stands out only through
    // its colour.
    Card(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = cardColor),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        // The end padding is smaller than the start padding so the action icons sit near the right
        // edge.
        Column(modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 8.dp, bottom = 4.dp)) {
            Text(
                text = test.titulo,
                fontWeight = FontWeight.Bold,
                fontSize = scaledFont(18),
                color = MaterialTheme.colorScheme.onTertiary
            )
            // A description that is empty or only whitespace is skipped. Otherwise it is cut to
            // two lines with an ellipsis.
            if (test.descripcion.isNotBlank()) {
                Text(
                    text = test.descripcion,
                    fontSize = scaledFont(14),
                    color = GrisTexto,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The count is the size of the problem list.
                Text("${test.problemas.size} problemas", fontSize = scaledFont(14), color = GrisTexto)
                Row { actions() }
            }
        }
    }
}
