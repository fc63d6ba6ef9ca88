/*
 * Lists daily challenges from DailyChallengeViewModel for both roles, branching on a loading,
 * error or success state and showing a role-specific empty message. Teachers get a floating button
 * to start a new challenge and a delete icon on each card. The icon stores the challenge in
 * challengeToDelete and opens a confirmation dialog, and confirming calls deleteChallenge and
 * clears it. Students get cards that are tappable only while solvable, and a tap navigates to the
 * image-answer route with the challenge id appended. Every role difference on this screen branches
 * on the isTeacher value supplied by the caller.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.obberex.mathapp.data.model.DailyChallenge
import com.obberex.mathapp.data.model.getTopicById
import com.obberex.mathapp.navigation.Screens
import com.obberex.mathapp.ui.theme.AzulSuave
import com.obberex.mathapp.ui.theme.GrisTexto
import com.obberex.mathapp.ui.theme.RojoSecundario
import com.obberex.mathapp.ui.viewmodel.ChallengeListState
import com.obberex.mathapp.ui.viewmodel.DailyChallengeViewModel
import com.obberex.mathapp.utils.MathText
import com.obberex.mathapp.utils.scaledFont
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Retos diarios. El profesor ve los suyos, crea nuevos y los borra; el alumno ve los de sus
 * profesores y abre los pendientes para resolverlos con una foto.
 */
@Composable
fun DailyChallengeScreen(
    navController: NavController,
    isTeacher: Boolean,
    viewModel: DailyChallengeViewModel = viewModel()
) {
    // Only the Success state carries a challenge list. Loading and Error replace the list area
    // with a spinner or the error message.
    val uiState by viewModel.uiState.collectAsState()
    // A non-null value is itself the signal to open the dialog. Setting it back to null closes the
    // dialog, whether by cancel, an outside tap or after deleting.
    var challengeToDelete by remember { mutableStateOf<DailyChallenge?>(null) }

    Scaffold(
        topBar = { BackTopBar("Retos diarios", navController) },
        floatingActionButton = {
            if (isTeacher) {
                // Only teachers can reach the problem-selection route from this screen.
                ExtendedFloatingActionButton(
                    text = { Text("Nuevo reto") },
                    icon = { Icon(Icons.Default.Add, contentDescription = "Nuevo reto") },
                    onClick = { navController.navigate(Screens.SelectChallengeProblemsScreen.screen) },
                    containerColor = MaterialTheme.colorScheme.primary
                )
            }
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            when (val state = uiState) {
                is ChallengeListState.Loading -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                is ChallengeListState.Error -> Text(
                    state.message,
                    color = MaterialTheme.colorScheme.error,
                    fontSize = scaledFont(16),
                    modifier = Modifier.align(Alignment.Center).padding(16.dp)
                )
                is ChallengeListState.Success -> if (state.challenges.isEmpty()) {
                    Text(
                        if (isTeacher) "Aún no has creado ningún reto." else "No tienes retos disponibles.",
                        color = GrisTexto,
                        fontSize = scaledFont(16),
                        modifier = Modifier.align(Alignment.Center)
                    )
                } else {
                    // The bottom padding keeps the last card clear of the floating button.
                    LazyColumn(
                        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 96.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Keying by id keeps each card's item state when others are removed, and
                        // ids must be unique because LazyColumn rejects duplicate keys. The open
                        // route is ProblemImage.screen followed by "/" and the id, so id "abc"
                        // appends "/abc".
                        items(state.challenges, key = { it.id }) { challenge ->
                            ChallengeCard(
                                challenge = challenge,
                                isTeacher = isTeacher,
                                onOpen = { navController.navigate(Screens.ProblemImage.screen + "/" + challenge.id) },
                                onDelete = { challengeToDelete = challenge }
                            )
                        }
                    }
                }
            }
        }
    }

    // The dialog captures the challenge it was opened for, so the id deleted is the one named in
    // the message even if the list changes meanwhile.
    challengeToDelete?.let { challenge ->
        AlertDialog(
            onDismissRequest = { challengeToDelete = null },
            title = { Text("Confirmar Borrado") },
            text = { Text("¿Seguro que quieres borrar el reto \"${challenge.title}\"?") },
            confirmButton = {
                Button(
                    onClick = { viewModel.deleteChallenge(challenge.id); challengeToDelete = null },
                    colors = ButtonDefaults.buttonColors(containerColor = RojoSecundario)
                ) { Text("Borrar") }
            },
            dismissButton = { OutlinedButton(onClick = { challengeToDelete = null }) { Text("Cancelar") } }
        )
    }
}

@Composable
private fun ChallengeCard(challenge: DailyChallenge, isTeacher: Boolean, onOpen: () -> Unit, onDelete: () -> Unit) {
    // El alumno solo puede abrir los retos que siguen activos y que aún no ha entregado.
    val canSolve = !isTeacher && !challenge.isCompleted && !challenge.isExpired
    // Expiry is formatted as day/month/year from epoch milliseconds, and the same string serves
    // both the expired and the available wording.
    val expires = SimpleDateFormat("dd/MM/yyyy", Locale("es", "ES")).format(Date(challenge.timestampExpires))
    // With enabled false the card still shows but ignores taps, so teachers and completed or
    // expired challenges never navigate from here.
    Card(
        modifier = Modifier.fillMaxWidth().clickable(enabled = canSolve) { onOpen() },
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = AzulSuave)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The badge colours follow the system dark-mode setting read through
                // isSystemInDarkTheme.
                CourseBadge(challenge.course, isSystemInDarkTheme())
                Spacer(Modifier.width(8.dp))
                // An unknown topic id falls back to the raw id. Its weight fills the row so the
                // delete icon stays at the right edge.
                Text(
                    getTopicById(challenge.topic)?.label ?: challenge.topic,
                    fontSize = scaledFont(12),
                    color = GrisTexto,
                    modifier = Modifier.weight(1f)
                )
                if (isTeacher) {
                    IconButton(onClick = onDelete) {
                        Icon(Icons.Default.Delete, contentDescription = "Borrar reto", tint = RojoSecundario)
                    }
                }
            }
            Text(challenge.title, fontWeight = FontWeight.Bold, fontSize = scaledFont(18), color = MaterialTheme.colorScheme.onSurface)
            MathText(challenge.description, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = scaledFont(14))
            Row(modifier = Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Expiry sets both wording and colour regardless of completion, so a completed
                // challenge that has expired shows the expired date and the completed mark
                // together.
                Text(
                    if (challenge.isExpired) "Expirado el $expires" else "Disponible hasta el $expires",
                    fontSize = scaledFont(13),
                    color = if (challenge.isExpired) RojoSecundario else GrisTexto,
                    modifier = Modifier.weight(1f)
                )
                // The completed mark wins over the solve hint. For a teacher canSolve is always
                // false, so a teacher sees either the completed mark or nothing here.
                if (challenge.isCompleted) {
                    Icon(Icons.Default.CheckCircle, contentDescription = null, tint = Color(0xFF2E7D32))
                    Spacer(Modifier.width(4.dp))
                    Text("Completado", fontSize = scaledFont(13), fontWeight = FontWeight.Bold, color = Color(0xFF2E7D32))
                } else if (canSolve) {
                    Text("Resolver", fontSize = scaledFont(13), fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
                }
            }
        }
    }
}
