/*
 * Lets the player pick a course and then one of its topics, and sends them to the room selection
 * screen in either a survival or a review mode. The screen goes through two phases depending on
 * whether selectedCourse is null: first a list of every course over a themed background image,
 * then that course's topics on a plain surface with a fixed chaos-mode button. Tapping a topic
 * opens a dialog whose two buttons store the chosen mode, close the dialog and navigate with the
 * topic name. The chaos button navigates with a "CHAOS_" route id built from the course name and
 * reuses the last mode picked in the dialog.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.obberex.mathapp.R
import com.obberex.mathapp.data.model.Course
import com.obberex.mathapp.data.model.Topic
import com.obberex.mathapp.navigation.Screens
import com.obberex.mathapp.utils.scaledFont

@Composable
fun NewGameScreen(
    navController: NavController
) {
    // Null means the course list is showing; setting it switches the title, back behaviour,
    // background, list contents and bottom button all at once.
    var selectedCourse by remember { mutableStateOf<Course?>(null) }
    // The dialog is shown only while showModeDialog is true and a topic is stored, so both are set
    // together in the topic card's click handler.
    var selectedTopic by remember { mutableStateOf<Topic?>(null) }
    var showModeDialog by remember { mutableStateOf(false) }
    // Holds the last mode chosen in the dialog. It starts false, so the chaos button sends false
    // until a review choice has been made.
    var isReviewMode by remember { mutableStateOf(false) }
    
    // Listas derivadas
    val allCourses = Course.entries
    // Keyed on selectedCourse, so the filter runs again only when the course changes, not on every
    // recomposition. While no course is picked, the result is computed but not displayed.
    val topicsForSelectedCourse = remember(selectedCourse) {
        Topic.entries.filter { it.course == selectedCourse }
    }

    // Read once here and used only to choose between the dark and light background images.
    val isDark = isSystemInDarkTheme()
    // With zero content insets, paddingValues carries only the top bar's height and not the
    // system-bar insets.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { newGameTopBarTitle(selectedCourse) },
                navigationIcon = { newGameTopBarNavigationIcon(selectedCourse, navController) { selectedCourse = null } },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface
                )
            )
        },
        contentWindowInsets = WindowInsets(0.dp)
    ) { paddingValues ->
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // FONDO (solo SELECT COURSE)
            if (selectedCourse == null) {
                // Crop scales the image to cover the whole screen while keeping its aspect ratio,
                // trimming whichever edges overflow.
                Image(
                    painter = painterResource(id = if (isDark) R.drawable.fondooscuro else R.drawable.fondoclaro),
                    contentDescription = "Background",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                // Fondo sólido para subpantallas (respeta tema)
                Spacer(
                    Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.surface)
                )
            }

            // CONTENIDO
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .padding(horizontal = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // weight(1f) gives the list the height left in the column, so the chaos button
                // below stays pinned at the bottom instead of being pushed off-screen by a long
                // list.
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    contentPadding = PaddingValues(
                        top = if (selectedCourse == null) 16.dp else 8.dp,
                        bottom = 12.dp
                    )
                ) {
                    if (selectedCourse == null) {
                        // Enum names are unique within their type, so they serve as stable item
                        // keys for both the course list and the topic list.
                        items(
                            allCourses,
                            key = { it.name }
                        ) { course ->
                            SelectableCard(
                                text = course.name,
                                onClick = { selectedCourse = course }
                            )
                        }
                    } else {
                        // Tapping a topic does not navigate directly; the dialog's buttons do that
                        // once a mode has been picked.
                        items(
                            topicsForSelectedCourse,
                            key = { it.name }
                        ) { topic ->
                            SelectableCard(
                                text = topic.name,
                                onClick = {
                                    selectedTopic = topic
                                    showModeDialog = true
                                }
                            )
                        }
                    }
                }

                // Botón fijo en la parte inferior
                if (selectedCourse != null) {
                    // The !! holds because this button is composed only when selectedCourse is
                    // non-null. A course named A gives the route id "CHAOS_A".
                    Button(
                        onClick = {
                            val course = selectedCourse!!
                            navController.navigate(Screens.RoomSelectScreen.createRoute("CHAOS_${course.name}", isReviewMode))
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 16.dp)
                    ) {
                        newGameStartButtonContent(selectedCourse)
                    }
                }
            }

            // Diálogo de modo
            if (showModeDialog && selectedTopic != null) {
                // Dismissing by tapping outside only hides the dialog, without navigating or
                // changing the mode, and selectedTopic stays set.
                AlertDialog(
                    onDismissRequest = { showModeDialog = false },
                    confirmButton = {
                        newGameConfirmButton(navController, selectedTopic) { reviewMode ->
                            isReviewMode = reviewMode
                            // The dialog is closed before navigating, so it is not reopened when
                            // the user comes back to this screen.
                            showModeDialog = false
                        }
                    },
                    dismissButton = {
                        newGameDismissButton(navController, selectedTopic) { reviewMode ->
                            isReviewMode = reviewMode
                            showModeDialog = false
                        }
                    },
                    title = { newGameDialogTitle() },
                    text = { newGameDialogText() }
                )
            }
        }
    }
}

/**
 * Full-width elevated card whose entire area, including the 20 dp inner padding, responds to taps.
 * The course and topic lists both build their rows from it, showing the enum name in bold.
 */
@Composable
internal fun SelectableCard(
    text: String,
    onClick: () -> Unit,
    selected: Boolean = false
) {
    val isDark = isSystemInDarkTheme()
    val containerColor = if (selected) {
        MaterialTheme.colorScheme.surface
    } else {
        if (isDark) {
            MaterialTheme.colorScheme.surface
        } else {
            MaterialTheme.colorScheme.surface
        }
    }
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() },
        colors = CardDefaults.cardColors(
            containerColor = containerColor
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 6.dp)
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = text,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = scaledFont(20),
                fontWeight = FontWeight.Bold
            )
        }
    }
}

// Título de la barra: el curso elegido, o la invitación a elegir uno.
@Composable
private fun newGameTopBarTitle(selectedCourse: Course?) {
    // The bar shows the course's label, while the cards in the list show its enum name.
    Text(
        text = selectedCourse?.label ?: "Elige tu curso",
        fontSize = scaledFont(22),
        fontWeight = FontWeight.Bold
    )
}

// Atrás: desde la lista de temas vuelve a la de cursos; desde la de cursos sale de la pantalla.
@Composable
private fun newGameTopBarNavigationIcon(
    selectedCourse: Course?,
    navController: NavController,
    onBackToCourses: () -> Unit
) {
    // The same arrow either clears the course through the callback, staying on this screen, or
    // pops this screen off the back stack.
    IconButton(onClick = { if (selectedCourse != null) onBackToCourses() else navController.popBackStack() }) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver")
    }
}

// Texto del botón del modo caos: 15 preguntas al azar de todos los temas del curso.
@Composable
private fun newGameStartButtonContent(selectedCourse: Course?) {
    // The elvis fallback yields just the prefix when no course is set.
    Text(
        text = "Modo Caos: ${selectedCourse?.label ?: ""}",
        fontSize = scaledFont(18),
        fontWeight = FontWeight.Bold
    )
}

// Modo Supervivencia (3 vidas): guarda el modo y abre las salas del tema.
@Composable
private fun newGameConfirmButton(
    navController: NavController,
    selectedTopic: Topic?,
    onModeSelected: (Boolean) -> Unit
) {
    // The mode callback runs before navigating, so isReviewMode is false and the dialog is closed
    // even if selectedTopic is null and no navigation happens.
    Button(onClick = {
        onModeSelected(false)
        selectedTopic?.let { navController.navigate(Screens.RoomSelectScreen.createRoute(it.name, false)) }
    }) {
        Text("Supervivencia")
    }
}

// Modo Entrenamiento (repaso, sin vidas): guarda el modo y abre las salas del tema.
@Composable
private fun newGameDismissButton(
    navController: NavController,
    selectedTopic: Topic?,
    onModeSelected: (Boolean) -> Unit
) {
    // It mirrors the confirm button but passes true, both to the callback and to the route, so the
    // room screen and a later chaos start both see review mode.
    TextButton(onClick = {
        onModeSelected(true)
        selectedTopic?.let { navController.navigate(Screens.RoomSelectScreen.createRoute(it.name, true)) }
    }) {
        Text("Repaso")
    }
}

@Composable
private fun newGameDialogTitle() {
    Text("Elige tu estilo de batalla", fontWeight = FontWeight.Bold)
}

/**
 * Explains both options: survival starts with 3 lives and loses one per mistake, while review has
 * no lives.
 */
@Composable
private fun newGameDialogText() {
    Text(
        "Modo Supervivencia: tienes 3 vidas y cada fallo te cuesta una.\n" +
            "Modo Entrenamiento (Repaso): sin vidas, para practicar sin presión.",
        fontSize = scaledFont(16)
    )
}
