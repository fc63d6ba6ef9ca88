/*
 * Builds a screen where the user writes a title and body, picks recipient students and sends one
 * message to all of them through TeacherProfileViewModel. On entry it asks the view model to load
 * students, then observes its allStudents state and narrows it by a case-insensitive name search.
 * The chosen recipients live in a saveable set of student ids that this screen owns; each
 * StudentSelectionItem only reports the toggled value back. Sending checks the form, passes the
 * trimmed text and the ids to sendNotificationMessage, shows a toast, clears every field and pops
 * the back stack.
 */
package com.obberex.mathapp.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FabPosition
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.obberex.mathapp.data.model.Alumno
import com.obberex.mathapp.ui.viewmodel.TeacherProfileViewModel

/**
 * Holds all form and selection state locally; only the student list and the send action come from
 * the view model, which defaults to the one scoped by viewModel().
 */
@Composable
fun SendMessageScreen(
    navController: NavHostController,
    model: TeacherProfileViewModel = viewModel()
) {
    // Read during composition because sendMessage runs from a click callback, where
    // LocalContext.current cannot be read; the Toast calls use this captured context.
    val screenContext = LocalContext.current

    // The three text fields use rememberSaveable, so typed text survives configuration changes
    // such as rotation.
    var title by rememberSaveable { mutableStateOf("") }
    var content by rememberSaveable { mutableStateOf("") }
    var alumnoSearch by rememberSaveable { mutableStateOf("") }

    // Every change assigns a whole new set to value instead of mutating the one held, so Compose
    // sees a new state value and recomposes the counter and the row check marks.
    val studentIds = rememberSaveable { mutableStateOf<Set<String>>(mutableSetOf()) }
    // Recomposes the screen whenever the view model publishes a new student list, including the
    // one filled by fetchAllStudents below.
    val students by model.allStudents.collectAsState()
    val focusManager = LocalFocusManager.current

    // Keyed on Unit, so it runs once when the screen enters composition and not on later
    // recompositions; leaving and returning to the screen runs it again.
    LaunchedEffect(Unit) {
        model.fetchAllStudents()
    }

    // Recomputed only when the student list or the search text changes. A blank query such as "
    // " shows everyone; the query "an" keeps both "Ana" and "Juan", since matching ignores case
    // and can hit any part of the name.
    val filteredStudents = remember(students, alumnoSearch) {
        if (alumnoSearch.isBlank()) {
            students
        } else {
            students.filter {
                it.nombre.contains(alumnoSearch, ignoreCase = true)
            }
        }
    }

    // Recomputed on every recomposition and used twice: for the send button colour and as the
    // guard in sendMessage. Whitespace-only text counts as empty, so a title of "  " keeps sending
    // disabled.
    val enviarHabilitado = title.isNotBlank() && content.isNotBlank() && studentIds.value.isNotEmpty()

    // Takes ids from the full student list, not filteredStudents, so with a search active it also
    // selects students the list is not showing.
    fun selectAllStudents() {
        studentIds.value = students.map { it.id }.toSet().toMutableSet()
    }

    fun deselectAllStudents() {
        studentIds.value = mutableSetOf()
    }

    // The guard is needed because the send button stays clickable when greyed out; only its colour
    // reflects enviarHabilitado.
    fun sendMessage() {
        if (!enviarHabilitado) {
            Toast.makeText(screenContext, "Faltan el título, el contenido o los alumnos", Toast.LENGTH_SHORT).show()
            return
        }
        // Trimming turns "  Hola  " into "Hola"; the check above already rejected text that would
        // trim to empty.
        val finalTitle = title.trim()
        val finalContent = content.trim()
        // Copied to a list before the selection is cleared below, so the call and the toast count
        // use the ids chosen at click time.
        val selectedIds = studentIds.value.toList()

        // The success toast follows straight after this call; nothing in this screen reads a
        // result back from it.
        model.sendNotificationMessage(finalTitle, finalContent, selectedIds)

        Toast.makeText(screenContext, "Mensaje enviado a ${selectedIds.size} alumnos", Toast.LENGTH_LONG).show()

        // All fields are reset before leaving, because saveable state could otherwise bring the
        // old draft back when this screen is shown again.
        title = ""
        content = ""
        alumnoSearch = ""
        studentIds.value = mutableSetOf()
        navController.popBackStack()
    }

    // A tap anywhere on the scaffold that no child consumes clears focus from the text fields,
    // which hides the keyboard. The list's 100dp bottom padding leaves room for the floating send
    // button, so the last student row can scroll out from under it.
    Scaffold(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                detectTapGestures {
                    focusManager.clearFocus()
                }
            },
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("Mensaje masivo", style = MaterialTheme.typography.titleMedium) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Default.ArrowBack,
                            contentDescription = "Atrás",
                            tint = MaterialTheme.colorScheme.onTertiary
                        )
                    }
                }
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = { sendMessage() },
                icon = {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Enviar")
                },
                text = { Text("ENVIAR") },
                containerColor = if (enviarHabilitado) MaterialTheme.colorScheme.primary else Color.Gray,
                contentColor = MaterialTheme.colorScheme.onPrimary
            )
        },
        floatingActionButtonPosition = FabPosition.End
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(horizontal = 16.dp),
            contentPadding = PaddingValues(top = 8.dp, bottom = 100.dp)
        ) {
            // HEADER: CAMPOS
            item {
                // Title is kept to one line; the content field below grows from 5 to 10 visible
                // lines.
                TextField(
                    value = title,
                    onValueChange = { title = it },
                    label = { Text("Título del mensaje", color = MaterialTheme.colorScheme.onSecondary) },
                    placeholder = { Text("Introduce tu mensaje...", color = MaterialTheme.colorScheme.onSecondary) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        focusedIndicatorColor = MaterialTheme.colorScheme.primary,
                        unfocusedIndicatorColor = MaterialTheme.colorScheme.outline,
                        focusedTextColor = MaterialTheme.colorScheme.onTertiary,
                        unfocusedTextColor = MaterialTheme.colorScheme.onTertiary
                    ),
                    singleLine = true
                )
                TextField(
                    value = content,
                    onValueChange = { content = it },
                    label = { Text("Contenido del mensaje", color = MaterialTheme.colorScheme.onSecondary) },
                    placeholder = { Text("Introduce tu mensaje...", color = MaterialTheme.colorScheme.onSecondary) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 16.dp),
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        focusedIndicatorColor = MaterialTheme.colorScheme.primary,
                        unfocusedIndicatorColor = MaterialTheme.colorScheme.outline,
                        focusedTextColor = MaterialTheme.colorScheme.onTertiary,
                        unfocusedTextColor = MaterialTheme.colorScheme.onTertiary
                    ),
                    minLines = 5,
                    maxLines = 10
                )
            }
            // BUSCADOR Y SELECCIÓN
            item {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 16.dp)
                ) {
                    // Each keystroke changes alumnoSearch, which is one of the keys of
                    // filteredStudents and so rebuilds the visible list.
                    TextField(
                        value = alumnoSearch,
                        onValueChange = { alumnoSearch = it },
                        label = { Text("Buscar alumno", color = MaterialTheme.colorScheme.onSecondary) },
                        modifier = Modifier.fillMaxWidth(),
                        colors = TextFieldDefaults.colors(
                            focusedContainerColor = Color.Transparent,
                            unfocusedContainerColor = Color.Transparent,
                            focusedIndicatorColor = MaterialTheme.colorScheme.primary,
                            unfocusedIndicatorColor = MaterialTheme.colorScheme.outline,
                            focusedTextColor = MaterialTheme.colorScheme.onTertiary,
                            unfocusedTextColor = MaterialTheme.colorScheme.onTertiary
                        ),
                        singleLine = true
                    )
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        // Counts every selected id, including students currently hidden by the
                        // search.
                        Text(
                            text = "Seleccionados: ${studentIds.value.size}",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSecondary
                        )
                        Row {
                            TextButton(onClick = { selectAllStudents() }) {
                                Text("Todos")
                            }
                            // Replaces the selection with an empty set, which also disables
                            // sending until a student is chosen again.
                            TextButton(onClick = { deselectAllStudents() }) {
                                Text("Ninguno")
                            }
                        }
                    }
                }
            }
            //MENSAJE CUANDO NO HAY ALUMNOS
            if (students.isEmpty()) {
                // An empty student list is checked before an empty search result, so with no
                // students loaded this message shows even while a query is typed.
                item {
                    Text(
                        text = "No hay alumnos disponibles",
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSecondary,
                        modifier = Modifier
                            .padding(vertical = 32.dp),
                        textAlign = TextAlign.Center
                    )
                }
            }
            // MENSAJE CUANDO NO HAY RESULTADOS
            else if (filteredStudents.isEmpty()) {
                // Reached only when students exist but none match; the message repeats the query
                // exactly as typed, untrimmed.
                item {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        Text(
                            text = "No se encontró el alumno \"${alumnoSearch}\"",
                            style = MaterialTheme.typography.bodyLarge,
                            color = MaterialTheme.colorScheme.onSecondary,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
            // LISTA DE ALUMNOS
            else {
                // Keying rows by id keeps each row's identity when the filter adds or removes
                // others. Student ids must be unique, because LazyColumn rejects duplicate keys.
                items(filteredStudents, key = { it.id }) { alumno ->
                    val isChecked = studentIds.value.contains(alumno.id)

                    StudentSelectionItem(
                        alumno = alumno,
                        selected = isChecked,
                        onToggleSelection = { selected ->
                            if (selected) {
                                // Adding an id already in the set, or removing one that is absent,
                                // leaves the contents unchanged, so repeated taps cannot create
                                // duplicates.
                                studentIds.value = studentIds.value + alumno.id
                            } else {
                                studentIds.value = studentIds.value - alumno.id
                            }
                        }
                    )
                }
            }
        }
    }
}

//FICHA DEL ALUMNO
@Composable
fun StudentSelectionItem(
    alumno: Alumno,
    selected: Boolean,
    onToggleSelection: (Boolean) -> Unit
) {
    // Read once and reused for the row tint, the person icon and the check badge.
    val primaryColor = MaterialTheme.colorScheme.primary
    // A selected row gets the primary colour at 10% opacity; an unselected row stays transparent.
    val backgroundColor =
        if (selected) primaryColor.copy(alpha = 0.1f)
        else Color.Transparent

    // The whole row is the click target and reports the negation of selected, so the row keeps no
    // state of its own; it changes appearance only after the parent updates the set and recomposes
    // it. Clipping before background and clickable rounds both the tint and the ripple.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(backgroundColor)
            .clickable { onToggleSelection(!selected) }
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Icon(
                imageVector = Icons.Default.Person,
                contentDescription = "Alumno",
                modifier = Modifier.size(24.dp),
                tint = primaryColor
            )
            Spacer(modifier = Modifier.width(16.dp))
            Text(
                alumno.nombre,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onTertiary,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
            )
        }
        // Both branches draw a 24dp circle, a filled check or an empty outlined ring, so the name
        // keeps the same position when selection toggles.
        if (selected) {
            Icon(
                imageVector = Icons.Filled.Check,
                contentDescription = "Seleccionado",
                modifier = Modifier
                    .size(24.dp)
                    .clip(CircleShape)
                    .background(primaryColor),
                tint = MaterialTheme.colorScheme.onPrimary
            )
        } else {
            Spacer(
                modifier = Modifier
                    .size(24.dp)
                    .clip(CircleShape)
                    .border(
                        width = 2.dp,
                        color = MaterialTheme.colorScheme.outline,
                        shape = CircleShape
                    )
            )
        }
    }
    // Emitted after the row inside the same lazy item, adding a 4dp gap below each student that is
    // not part of the clickable area.
    Spacer(modifier = Modifier.height(4.dp))
}
