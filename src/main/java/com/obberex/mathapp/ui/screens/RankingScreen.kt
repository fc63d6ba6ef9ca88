/*
 * Shows the ranking from RankingViewModel's uiState and ends the session through finishSession,
 * from either the bottom button or system back. Once sessionClosed becomes true, the screen moves
 * to the test tab. isHost picks the button's label and color. Entries are numbered by their order
 * in rankingList, so that order is the ranking.
 */
package com.obberex.mathapp.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.getValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.obberex.mathapp.navigation.Screens
import com.obberex.mathapp.ui.theme.AzulSuave
import com.obberex.mathapp.ui.theme.GrisTexto
import com.obberex.mathapp.ui.theme.RojoSecundario
import com.obberex.mathapp.ui.viewmodel.AppViewModelProvider
import com.obberex.mathapp.ui.viewmodel.RankingEntry
import com.obberex.mathapp.ui.viewmodel.RankingViewModel
import com.obberex.mathapp.utils.scaledFont

/**
 * Clasificación final de una sesión. Al cerrar, el anfitrión borra la sesión y el alumno la
 * abandona; después todos vuelven a la pestaña de tests.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RankingScreen(
    navController: NavController,
    viewModel: RankingViewModel = viewModel(factory = AppViewModelProvider.Factory)
) {
    // Every field used below comes from this one state object, and each emission recomposes the
    // screen.
    val uiState by viewModel.uiState.collectAsState()

    // Keyed on sessionClosed, so it runs once on entry, when the flag is false and nothing
    // happens, and again when the flag turns true.
    LaunchedEffect(uiState.sessionClosed) {
        if (uiState.sessionClosed) {
            // Vuelve a "test" si está en la pila; si no, la abre de nuevo.
            if (!navController.popBackStack(Screens.TestScreen.screen, inclusive = false)) {
                navController.navigate(Screens.TestScreen.screen)
            }
        }
    }

    // Atrás equivale a salir: la sesión se cierra (o se abandona) igual que con el botón.
    BackHandler(enabled = !uiState.sessionClosed) { viewModel.finishSession() }

    // The exit button sits in bottomBar, so it stays below the list however long the list is. It
    // is disabled while isLoading is true.
    Scaffold(
        topBar = { TopAppBar(title = { Text("Clasificación", fontSize = scaledFont(20)) }) },
        bottomBar = {
            Button(
                onClick = { viewModel.finishSession() },
                enabled = !uiState.isLoading,
                modifier = Modifier.fillMaxWidth().padding(16.dp).height(50.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (uiState.isHost) RojoSecundario else MaterialTheme.colorScheme.primary
                )
            ) {
                Text(if (uiState.isHost) "Cerrar sesión" else "Salir", fontSize = scaledFont(16))
            }
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Loading is checked first, so the empty message appears only after loading has ended.
            if (uiState.isLoading) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            } else if (uiState.rankingList.isEmpty()) {
                Text(
                    "No hay resultados para esta sesión.",
                    color = GrisTexto,
                    fontSize = scaledFont(16),
                    modifier = Modifier.align(Alignment.Center)
                )
            } else {
                LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Positions start at one, so index 0 becomes position 1. No key is given, so
                    // rows are identified by index.
                    itemsIndexed(uiState.rankingList) { index, entry -> RankingRow(index + 1, entry) }
                }
            }
        }
    }
}

/**
 * Draws one ranking card: a colored circle with the position, the name with an optional member
 * line, and the score.
 */
@Composable
private fun RankingRow(position: Int, entry: RankingEntry) {
    // Oro, plata y bronce para el podio.
    val medalColor = when (position) {
        1 -> Color(0xFFFFC107)
        2 -> Color(0xFFB0BEC5)
        3 -> Color(0xFFCD7F32)
        else -> MaterialTheme.colorScheme.primary
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = AzulSuave)
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // The number is always white. From fourth place on it sits on the theme primary
            // instead of a podium color.
            Box(
                modifier = Modifier.size(40.dp).background(medalColor, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Text("$position", color = Color.White, fontWeight = FontWeight.Bold, fontSize = scaledFont(18))
            }
            Spacer(Modifier.width(16.dp))
            // weight(1f) gives this column the width between the circle and the score, which keeps
            // the score at the right edge. The member line is hidden when the list is empty or is
            // exactly the name alone, as for a single player listed as their own only member.
            Column(modifier = Modifier.weight(1f)) {
                Text(entry.name, fontWeight = FontWeight.Bold, fontSize = scaledFont(18), color = MaterialTheme.colorScheme.onSurface)
                // En modo grupos se listan sus miembros bajo el nombre del grupo.
                if (entry.members.isNotEmpty() && entry.members != listOf(entry.name)) {
                    Text(entry.members.joinToString(", "), fontSize = scaledFont(13), color = GrisTexto)
                }
            }
            Text("${entry.score} pts", fontWeight = FontWeight.Bold, fontSize = scaledFont(18), color = MaterialTheme.colorScheme.primary)
        }
    }
}
