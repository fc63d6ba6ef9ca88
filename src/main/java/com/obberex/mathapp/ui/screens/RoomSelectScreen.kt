/*
 * Builds the level-select screen for one topic: a top bar with back and music toggle, a progress
 * and lives header, and a vertical list of level spheres drawn over a background image. Everything
 * shown comes from RoomSelectViewModel state flows and the MusicManager music flag, collected as
 * Compose state so the screen redraws on each new value. When the current back-stack entry's saved
 * state holds a correctness flag, an effect passes it to the view model with the current level's
 * problem id and then removes it. Game-over and game-won dialogs appear from flags in the same
 * state, and either restart through the view model or pop back to the ScapeScreen destination.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.Image
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.obberex.mathapp.R
import com.obberex.mathapp.navigation.SCAPE_ROOM_IS_CORRECT_KEY
import com.obberex.mathapp.navigation.SCAPE_ROOM_RESULT_KEY
import com.obberex.mathapp.navigation.Screens
import com.obberex.mathapp.ui.viewmodel.AppViewModelProvider
import com.obberex.mathapp.ui.viewmodel.RoomData
import com.obberex.mathapp.ui.viewmodel.RoomSelectViewModel
import com.obberex.mathapp.utils.MusicManager

// composable principal de la pantalla de selección de niveles
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RoomSelectScreen(
    navController: NavController,
    viewModel: RoomSelectViewModel = viewModel(factory = AppViewModelProvider.Factory)
) {
    // uiState drives every branch below, and each new value recomposes the screen, so the header,
    // list and dialogs always reflect the latest view model state.
    val uiState by viewModel.uiState.collectAsState()
    // The entry is read once per composition rather than observed, and it keys the effect below,
    // so the effect reruns only when a recomposition finds a different entry object.
    val backStackEntry = navController.currentBackStackEntry
    val isAudioEnabled by MusicManager.isMusicEnabled.collectAsState()
    val selectedBackground by viewModel.selectedBackground.collectAsState()
    // With no background selected (null), bg_1 is used, so painterResource always receives a
    // drawable id.
    val background = selectedBackground ?: R.drawable.bg_1

    
    LaunchedEffect(backStackEntry) {
        val result = backStackEntry?.savedStateHandle
            ?.get<String>(SCAPE_ROOM_RESULT_KEY)
        if (result != null) {
            backStackEntry?.savedStateHandle?.remove<String>(SCAPE_ROOM_RESULT_KEY)
        }
        
        // manejar el resultado de validación del problema
        val isCorrect = backStackEntry?.savedStateHandle
            ?.get<Boolean>(SCAPE_ROOM_IS_CORRECT_KEY)
        // A null value means no result is waiting, while a stored true or false is handled. The
        // problem id comes from currentLevel as captured in uiState when the effect started, and
        // it is read before processProblemResult runs.
        if (isCorrect != null) {
            // obtener el ID del problema de currentLevel
            val problemId = viewModel.getProblemIdForLevel(uiState.currentLevel)
            viewModel.processProblemResult(isCorrect, problemId)
            // Removing the key after processing makes the result one-shot: if the effect reruns
            // with the same entry, get returns null and processProblemResult is not called twice
            // for one answer.
            backStackEntry?.savedStateHandle?.remove<Boolean>(SCAPE_ROOM_IS_CORRECT_KEY)
        }
    }

    // The Scaffold padding is applied only to the Column inside the Box, so the background Image
    // under it also extends behind the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(uiState.temaName) },
                navigationIcon = { IconButton(onClick = { navController.popBackStack() }, content = roomSelectBackIcon) },
                actions = {
                    IconButton(onClick = { MusicManager.toggleMusic() }) {
                        // The icon follows isAudioEnabled from MusicManager, so after toggleMusic
                        // it switches only once the flag emits its new value.
                        Icon(
                            imageVector = if (isAudioEnabled) Icons.AutoMirrored.Filled.VolumeUp else Icons.AutoMirrored.Filled.VolumeOff,
                            contentDescription = "Alternar Música"
                        )
                    }
                }
            )
        }
    ) { padding ->

        // caja principal para aplicar el fondo
        Box(
            modifier = Modifier
                .fillMaxSize(), // la caja ocupa toda la pantalla
            contentAlignment = Alignment.TopStart // alinear contenido arriba a la izquierda
        ) {

            // imagen de fondo
            Image(
                painter = painterResource(background),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(), // La imagen ocupa toda la pantalla
                contentScale = ContentScale.Crop // Escalar para cubrir
            )

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp), // padding para vidas y progreso
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {

                    // Completed rooms are recounted on each recomposition; for example, 4
                    // completed of 10 rooms shows "Progreso: 4 / 10", and an empty list shows "0 /
                    // 0".
                    val completedCount = uiState.rooms.count { it.isCompleted }

                    Text(
                        "Progreso: $completedCount / ${uiState.rooms.size}",
                        style = MaterialTheme.typography.titleMedium
                    )
                    
                    // mostrar vidas solo en modo normal
                    if (!uiState.isReviewMode) {
                        // In review mode this whole row is skipped, so no hearts are drawn at all.
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            // Always three hearts: heart i is filled and red while i <
                            // currentLives. With currentLives = 2, hearts 0 and 1 are filled and
                            // heart 2 is a gray outline; values above 3 still show three filled
                            // hearts, and zero or less shows none filled.
                            repeat(3) { index ->
                                Icon(
                                    imageVector = if (index < uiState.currentLives) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                                    contentDescription = "Vida ${index + 1}",
                                    modifier = Modifier
                                        .size(28.dp)
                                        .padding(horizontal = 2.dp),
                                    tint = if (index < uiState.currentLives) MaterialTheme.colorScheme.error else Color.Gray
                                )
                            }
                        }
                    }
                }

                when {
                    // Branch order sets precedence: while isLoading is true the spinner shows even
                    // if an error is set or rooms are already present.
                    uiState.isLoading -> {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator()
                        }
                    }
                    // Reached only when not loading; the error value is shown through its string
                    // form in the template.
                    uiState.error != null -> {
                        Text(
                            text = "Error: ${uiState.error}",
                            modifier = Modifier.padding(16.dp),
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                    // The list appears only when neither loading nor an error applies.
                    uiState.rooms.isNotEmpty() -> {
                        // lista vertical de niveles
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(vertical = 24.dp),
                            contentPadding = PaddingValues(bottom = 32.dp),
                            verticalArrangement = Arrangement.spacedBy(48.dp), // espacio entre esferas
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // The list is read once into a local so every item receives the same
                            // instance; items are identified by position, and the index selects
                            // the room.
                            val rooms = uiState.rooms
                            // Each room compares its 1-based levelNumber with currentLevel, and
                            // only the current room opens its problem.
                            items(rooms.size) { index ->
                                RoomItemContent(rooms, rememberUpdatedState(uiState), navController, index)
                            }
                        }
                    }
                    else -> {
                        // An empty room list with no loading and no error ends up here.
                        Text("No hay problemas disponibles para este tema.", modifier = Modifier.padding(16.dp))
                    }
                }
            }

            // diálogo de Game Over
            if (uiState.isGameOver) {
                // Scores are read from the state each time the dialog composes, so they follow any
                // state change while it is open.
                val finalScore = uiState.correctAnswersCount
                val totalLevels = uiState.maxLevels
                // In the menu action dismissGameOver runs before the pop; inclusive = false keeps
                // ScapeScreen on the stack as the screen that becomes visible.
                GameOverDialog(
                    correctAnswersCount = finalScore,
                    maxLevels = totalLevels,
                    onTryAgain = {
                        viewModel.restartGame()
                    },
                    onGoToMenu = {
                        viewModel.dismissGameOver()
                        navController.popBackStack(Screens.ScapeScreen.screen, inclusive = false)
                    }
                )
            }

            // diálogo cuando se completan todos los niveles
            if (uiState.isGameWon) {
                // The won dialog shows both counters; its menu action only pops back to
                // ScapeScreen, while playing again goes through restartGame.
                val finalCorrectCount = uiState.correctAnswersCount
                val finalFailedCount = uiState.failedAnswersCount
                GameWonDialog(
                    correctAnswersCount = finalCorrectCount,
                    failedAnswersCount = finalFailedCount,
                    onPlayAgain = {
                        viewModel.restartGame()
                    },
                    onGoToMenu = {
                        navController.popBackStack(Screens.ScapeScreen.screen, inclusive = false)
                    }
                )
            }
        }
    }
}


/**
 * Draws one level as a 100 dp circular card whose color, icon, transparency and tap handling
 * depend on completion, failure, being current and being locked; taps reach onClick only when the
 * room is neither locked nor failed, so completed unlocked rooms stay tappable.
 */
@Composable
fun RoomSphere(roomData: RoomData, isCurrent: Boolean, isLocked: Boolean, onClick: () -> Unit) {

    val primaryColor = MaterialTheme.colorScheme.primary
    val secondaryColor = MaterialTheme.colorScheme.secondary
    // The error color is kept for failed rooms so they stand out from gray locked ones.
    val errorColor = MaterialTheme.colorScheme.error // color para problemas fallados

    // colores dinámicos para la esfera
    val baseColor = when {
        // Case order sets precedence: a room flagged both completed and failed is green, and
        // isCurrent only matters for rooms that are neither.
        roomData.isCompleted -> Color.Green  // verde para completados
        roomData.isFailed -> errorColor // rojo para fallados
        isCurrent -> primaryColor
        else -> Color.Gray
    }
    // The gradient runs top to bottom from the full base color to the same color at 60% alpha.
    val sphereGradient = Brush.verticalGradient(listOf(baseColor, baseColor.copy(alpha = 0.6f)))
    // Locked rooms dim to half alpha except failed ones, which stay opaque: locked and not failed
    // gives 0.5, locked and failed gives 1.0, unlocked gives 1.0.
    val contentAlpha = if (isLocked && !roomData.isFailed) 0.5f else 1.0f // No aplicar bloqueo a fallados

    // tamaño y efecto de esfera
    Card(
        modifier = Modifier
            .size(100.dp)
            .shadow(elevation = if (isCurrent) 8.dp else 4.dp, shape = CircleShape)
            .clickable(enabled = !isLocked && !roomData.isFailed, onClick = onClick), // deshabilitar clic para bloqueados y fallados
        shape = CircleShape,
        border = BorderStroke(3.dp, Brush.verticalGradient(listOf(secondaryColor, secondaryColor.copy(alpha = 0.8f)))),
        colors = CardDefaults.cardColors(containerColor = Color.Transparent)
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(sphereGradient, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // icono indicador de estado
            val iconVector = when {
                // Same case order as baseColor, so icon and color always agree: check, cross,
                // star, then lock for any other room.
                roomData.isCompleted -> Icons.Default.Check
                roomData.isFailed -> Icons.Default.Close // X para problemas fallados
                isCurrent -> Icons.Default.Star
                else -> Icons.Default.Lock
            }
            
            // The accessibility description follows the same order, so it always names the state
            // the icon shows.
            val iconDescription = when {
                roomData.isCompleted -> "Completado"
                roomData.isFailed -> "Fallado"
                isCurrent -> "Nivel Actual"
                else -> "Bloqueado"
            }

            // The icon sits 10 dp above center to leave room for the level number at the bottom,
            // whose alpha is contentAlpha × 0.9, giving 0.45 when dimmed and 0.9 otherwise.
            Icon(
                imageVector = iconVector,
                contentDescription = iconDescription,
                modifier = Modifier
                    .size(32.dp)
                    .offset(y = (-10).dp),
                tint = Color.White.copy(alpha = contentAlpha)
            )
            // número del nivel en la parte inferior
            Text(
                text = roomData.levelNumber.toString(),
                modifier = Modifier.align(Alignment.BottomCenter).offset(y = (-8).dp),
                fontSize = 24.sp,
                fontWeight = FontWeight.ExtraBold,
                color = Color.White.copy(alpha = contentAlpha * 0.9f)
            )
        }
    }
}

/**
 * The empty onDismissRequest means a back press or a tap outside does not close the dialog; it
 * closes only through onTryAgain or onGoToMenu, whose effects the caller decides.
 */
@Composable
fun GameOverDialog(
    correctAnswersCount: Int,
    maxLevels: Int,
    onTryAgain: () -> Unit,
    onGoToMenu: () -> Unit
) {
    AlertDialog(
        onDismissRequest = {},
        title = gameOverTitle,
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The count of three is fixed text, matching the three hearts in the header rather
                // than coming from a parameter.
                Text("Has agotado tus 3 vidas.")
                Spacer(Modifier.height(16.dp))
                Divider()
                Spacer(Modifier.height(16.dp))
                Text("Resumen:", fontWeight = FontWeight.SemiBold)
                // With correctAnswersCount = 5 and maxLevels = 12 this reads "5 de 12 problemas
                // acertados."
                Text(
                    "$correctAnswersCount de $maxLevels problemas acertados.",
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary
                )
            }
        },
        confirmButton = {
            Button(onClick = onTryAgain, content = gameOverRetryLabel)
        },
        dismissButton = {
            OutlinedButton(onClick = onGoToMenu, content = gameOverMenuLabel)
        }
    )
}

/**
 * Like the game-over dialog, it cannot be dismissed from outside, so the player must choose
 * onPlayAgain or onGoToMenu.
 */
@Composable
fun GameWonDialog(
    correctAnswersCount: Int,
    failedAnswersCount: Int,
    onPlayAgain: () -> Unit,
    onGoToMenu: () -> Unit
) {
    AlertDialog(
        onDismissRequest = {},
        title = gameWonTitle,
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text("Has completado el recorrido.")
                Spacer(Modifier.height(16.dp))
                Text("Resumen de la partida:", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 8.dp))
                
                // Each row pairs a label with its count, colored primary for correct answers and
                // error for failed ones.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Text("✅ Aciertos: ")
                    Text("$correctAnswersCount", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Text("❌ Fallos: ")
                    Text("$failedAnswersCount", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
                }
                
                Spacer(Modifier.height(16.dp))
                // The closing message is the same whatever the counts, even when failures
                // outnumber correct answers.
                Text("🏆 ¡Eres un genio de las matemáticas!", style = MaterialTheme.typography.bodyMedium)
            }
        },
        confirmButton = {
            Button(onClick = onPlayAgain, content = gameWonPlayAgainLabel)
        },
        dismissButton = {
            OutlinedButton(onClick = onGoToMenu, content = gameWonMenuLabel)
        }
    )
}
