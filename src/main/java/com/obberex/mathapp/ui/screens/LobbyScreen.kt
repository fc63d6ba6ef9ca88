/*
 * Shows the waiting room of a quiz session and drives it entirely from LobbyViewModel's uiState.
 * With a group size of 1 it lists participants in a single column. Otherwise it shows an
 * unassigned list and a two-column grid of group cards. Three LaunchedEffects react to state
 * changes: exitReason pops the screen, error shows a snackbar, and navigateToQuiz opens the quiz
 * and then resets the flag. The host gets kick controls, the session code and a start button gated
 * by canStart, while students get join buttons. The back key and the exit button both open one
 * confirmation dialog that calls leaveOrCancelSession.
 */
package com.obberex.mathapp.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.obberex.mathapp.data.model.Participant
import com.obberex.mathapp.navigation.Screens
import com.obberex.mathapp.ui.theme.AzulPrincipal
import com.obberex.mathapp.ui.theme.RojoSecundario
import com.obberex.mathapp.ui.viewmodel.AppViewModelProvider
import com.obberex.mathapp.ui.viewmodel.ExitReason
import com.obberex.mathapp.ui.viewmodel.LobbyViewModel
import com.obberex.mathapp.utils.scaledFont
import kotlin.math.max

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LobbyScreen(
    navController: NavController,
    viewModel: LobbyViewModel = viewModel(factory = AppViewModelProvider.Factory)
) {
    // collectAsState recomposes this function on every new uiState, so every value derived below
    // is recomputed from the latest snapshot.
    val uiState by viewModel.uiState.collectAsState()
    // remember keeps one SnackbarHostState across recompositions, so the effects that post
    // messages and the SnackbarHost that shows them share the same instance.
    val snackbarHostState = remember { SnackbarHostState() }
    // The exit-dialog flag lives only in this composition, not in the view model.
    var showExitDialog by remember { mutableStateOf(false) }

    // A missing session counts as group size 1. A group size of 3 gives true and switches the
    // screen to the group grid.
    val isGroupMode = (uiState.session?.groupSize ?: 1) > 1
    // A groupIndex of -1 marks a participant with no group. Indices [0, -1, 2, -1] give 2.
    val unassignedCount = uiState.participants.count { it.groupIndex == -1 }

    // En modo grupos todos los participantes deben estar asignados para poder empezar
    val canStart = if (isGroupMode) {
        // With three participants and one still at -1, canStart is false and the host sees the
        // "Faltan asignaciones" warning above a disabled button.
        uiState.participants.isNotEmpty() && unassignedCount == 0
    } else {
        uiState.participants.isNotEmpty()
    }

    // Because enabled is true, every system back press is intercepted while this screen is shown.
    // It opens the confirmation dialog instead of leaving directly.
    BackHandler(enabled = true) {
        showExitDialog = true
    }

    if (uiState.isHost && uiState.studentToLink != null) {
        // Shown only to the host while studentToLink is non-null. Both dismissal paths call
        // dismissCurrentLinkDialog, so clearing that field in state is what hides the dialog. The
        // confirm button re-reads studentToLink at click time and does nothing if it has become
        // null.
        AlertDialog(
            onDismissRequest = { viewModel.dismissCurrentLinkDialog() },
            confirmButton = { 
                Button(onClick = { uiState.studentToLink?.let { viewModel.linkStudent(it) } }) { 
                    Text("Añadir") 
                } 
            },
            dismissButton = { 
                TextButton(onClick = { viewModel.dismissCurrentLinkDialog() }) { 
                    Text("Cancelar") 
                } 
            },
            title = { Text("Vincular Alumno", fontWeight = FontWeight.Bold) },
            text = { Text("¿Quieres añadir a ${uiState.studentToLink?.name} a tu lista de alumnos?") }
        )
    }

    if (showExitDialog) {
        // One dialog serves both roles. Only the title and text change with isHost, and confirming
        // always calls leaveOrCancelSession, leaving the view model to tell the two cases apart.
        AlertDialog(
            onDismissRequest = { showExitDialog = false },
            title = { 
                Text(
                    if (uiState.isHost) "¿Cancelar Sesión?" else "¿Salir de la Sala?", 
                    fontWeight = FontWeight.Bold, 
                    fontSize = scaledFont(20)
                ) 
            },
            text = { 
                Text(
                    if (uiState.isHost) "Si cancelas la sesión, se cerrará la sala y todos los alumnos serán expulsados." 
                    else "¿Seguro que quieres abandonar la sala de espera?", 
                    fontSize = scaledFont(16)
                ) 
            },
            confirmButton = {
                Button(
                    onClick = { 
                        showExitDialog = false
                        viewModel.leaveOrCancelSession() 
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = RojoSecundario)
                ) { Text("Confirmar") }
            },
            dismissButton = { 
                TextButton(onClick = { showExitDialog = false }) { Text("Cancelar") }
            }
        )
    }

    // Keyed on exitReason, so it restarts only when the reason changes. Any value other than NONE
    // removes this screen.
    LaunchedEffect(uiState.exitReason) {
        if (uiState.exitReason != ExitReason.NONE) {
            // Only KICKED and SESSION_CLOSED map to a message. Any other non-NONE reason pops the
            // screen without one.
            val msg = when (uiState.exitReason) {
                ExitReason.KICKED -> "Te han expulsado de la sala."
                ExitReason.SESSION_CLOSED -> "El profesor ha cerrado la sala."
                else -> null
            }
            if (msg != null) {
                // The message is stored under "lobby_message" in the previous entry's
                // savedStateHandle, so the screen underneath can read it after the pop. If there
                // is no previous entry, the safe calls skip storing it.
                navController.previousBackStackEntry?.savedStateHandle?.set("lobby_message", msg)
            }
            // Runs for every non-NONE reason, whether or not a message was stored.
            navController.popBackStack()
        }
    }

    // Keyed on the error value, so the same string arriving twice in a row is not shown again. A
    // new error restarts the effect, which cancels and dismisses the snackbar still waiting.
    LaunchedEffect(uiState.error) { uiState.error?.let { snackbarHostState.showSnackbar(it) } }

    LaunchedEffect(uiState.navigateToQuiz) {
        // Fires when navigateToQuiz becomes true, and only once a session is loaded.
        if (uiState.navigateToQuiz && uiState.session != null) {
            val userId = uiState.currentUserId
            // Looks up the current user by uid. The result is null when that user is not among the
            // participants.
            val participant = uiState.participants.find { it.uid == userId }
            // The non-null assertion relies on the session check just above.
            val session = uiState.session!!
            // In group mode a student who is missing from the list or still at -1 is kept in the
            // lobby. With group size 2 and the student at -1, only the snackbar appears. The host
            // always passes through to navigation.
            if (session.groupSize > 1 && !uiState.isHost && (participant == null || participant.groupIndex == -1)) {
                snackbarHostState.showSnackbar("¡Debes unirte a un grupo para jugar!")
                // showSnackbar suspends until the snackbar goes away, so the flag is reset only
                // after the message has been dismissed.
                viewModel.resetNavigation()
            } else {
                // The quiz route is built from the session's testId and its join code.
                navController.navigate(Screens.QuizScreen.createRoute(session.testId, session.code))
                // Resetting after navigating stops a later return to this composable, which
                // restarts the effect, from navigating a second time.
                viewModel.resetNavigation()
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { 
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Sala de Espera", maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Marks demo sessions with a badge next to the title.
                        if (uiState.isDemoMode) {
                            Spacer(Modifier.width(8.dp))
                            Badge(containerColor = MaterialTheme.colorScheme.tertiary) {
                                Text("DEMO", modifier = Modifier.padding(horizontal = 4.dp))
                            }
                        }
                    }
                },
                actions = { if (uiState.isHost) Badge(containerColor = MaterialTheme.colorScheme.secondary) { Text(text = "CODE: ${uiState.session?.code ?: ""}", modifier = Modifier.padding(horizontal = 4.dp)) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background)
            )
        },
        bottomBar = {
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Does the same as the back key: it only opens the confirmation dialog. Its label
                // follows the role.
                Button(onClick = { showExitDialog = true }, modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = RojoSecundario)) { Text(if (uiState.isHost) "Cancelar sesión" else "Salir") }
                if (uiState.isHost) {
                    Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                        // The warning appears only in group mode while someone is still at -1,
                        // matching the condition that disables the button.
                        if (isGroupMode && unassignedCount > 0) {
                            Text("Faltan asignaciones", color = MaterialTheme.colorScheme.error, fontSize = scaledFont(10), fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                        }
                        // startGame can be clicked only when canStart holds.
                        Button(onClick = { viewModel.startGame() }, modifier = Modifier.fillMaxWidth(), enabled = canStart) { Text("Empezar") }
                    }
                } else {
                    // An empty weighted spacer keeps the exit button at half width for students,
                    // the same width as in the host's layout.
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { innerPadding ->
        if (uiState.isLoading && uiState.session == null) {
            // The spinner shows only while loading with no session yet. Once a session exists,
            // later loading keeps the content on screen.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        } else {
            val groupSize = uiState.session?.groupSize ?: 1
            // A null randomGroups counts as manual mode.
            val isRandomMode = uiState.session?.randomGroups == true
            if (groupSize == 1) {
                // Individual mode: a header with the count, then one card per participant.
                LazyColumn(modifier = Modifier.padding(innerPadding).fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
                    item {
                        Text(
                            "Participantes: ${uiState.participants.size}",
                            modifier = Modifier.padding(16.dp),
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // The current user's row is highlighted and labelled "Tú". The host gets a
                    // kick icon on each row.
                    items(uiState.participants) { participant ->
                        NameCard(
                            name = participant.name,
                            subtitle = if (participant.uid == uiState.currentUserId) "Tú" else "",
                            highlighted = participant.uid == uiState.currentUserId,
                            showKick = uiState.isHost,
                            onKick = { viewModel.kickParticipant(participant.uid) }
                        )
                    }
                }
            } else {
                // Splits participants into those still at -1 and a map from group index to its
                // members.
                val unassignedParticipants = uiState.participants.filter { it.groupIndex == -1 }
                val assignedParticipantsByGroup = uiState.participants.filter { it.groupIndex != -1 }.groupBy { it.groupIndex }
                Column(modifier = Modifier.padding(innerPadding).fillMaxSize(), horizontalAlignment = Alignment.Start) {
                    // The unassigned list is hidden in random mode. Because the grid only shows
                    // members of real indices, participants at -1 then appear nowhere on screen.
                    if (unassignedParticipants.isNotEmpty() && !isRandomMode) {
                        Text("Sin Asignar:", modifier = Modifier.padding(16.dp), color = RojoSecundario, fontWeight = FontWeight.Bold)
                        // Capped at 150 dp and scrolled inside itself, so the group grid below
                        // keeps its space.
                        LazyColumn(modifier = Modifier.heightIn(max = 150.dp)) {
                            items(unassignedParticipants) { participant ->
                                NameCard(
                                    name = participant.name,
                                    subtitle = "Sin grupo",
                                    highlighted = participant.uid == uiState.currentUserId,
                                    showKick = uiState.isHost,
                                    onKick = { viewModel.kickParticipant(participant.uid) }
                                )
                            }
                        }
                        Divider()
                    }
                    
                    LazyVerticalGrid(columns = GridCells.Fixed(2), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        val groupKeys = assignedParticipantsByGroup.keys
                        // Highest group index in use, or -1 when nobody is assigned.
                        val maxGroupIndex = groupKeys.maxOrNull() ?: -1
                        // Finds the lowest index from 0 upward with no members. groupBy never
                        // yields empty lists, so the loop effectively stops at the first missing
                        // key: keys {0, 1, 3} give 2.
                        var firstEmptySlot = 0
                        while (assignedParticipantsByGroup.containsKey(firstEmptySlot) && assignedParticipantsByGroup[firstEmptySlot]!!.isNotEmpty()) {
                            firstEmptySlot++
                        }
                        // Se muestran al menos 8 grupos y como mínimo hasta el primer hueco libre
                        val totalGroupsToShow = max(maxGroupIndex, firstEmptySlot) + 1
                        // Keys {0, 1, 3} give max(3, 2) + 1 = 4, raised to 8 cards. If groups 0 to
                        // 9 are all filled, max(9, 10) + 1 = 11 cards, leaving one empty group
                        // open to join.
                        val gridItemCount = max(totalGroupsToShow, 8)

                        // Each card filters participants by its own index again, so indices with
                        // nobody in them get an empty list and render as "Vacío".
                        items(gridItemCount) { index ->
                            val members = uiState.participants.filter { it.groupIndex == index }
                            GroupCardInteractive(
                                groupIndex = index,
                                members = members,
                                maxSize = groupSize,
                                amIHere = members.any { it.uid == uiState.currentUserId },
                                isHost = uiState.isHost,
                                currentUserId = uiState.currentUserId,
                                onJoinClick = { viewModel.joinGroup(index) },
                                onKickMember = { viewModel.kickParticipant(it) },
                                randomMode = isRandomMode
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one group: a header with its 1-based number and fill count, member rows, and a bottom
 * control chosen from role, membership, fullness and random mode. All actions go back through
 * onJoinClick and onKickMember.
 */
@Composable
private fun GroupCardInteractive(
    groupIndex: Int,
    members: List<Participant>,
    maxSize: Int,
    amIHere: Boolean,
    isHost: Boolean,
    currentUserId: String?,
    onJoinClick: () -> Unit,
    onKickMember: (String) -> Unit,
    randomMode: Boolean
) {
    // The card is highlighted when the current user is one of its members.
    val containerColor = if (amIHere) {
        MaterialTheme.colorScheme.primaryContainer
    } else {
        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
    }
    // The transparent border keeps the same 2 dp border on every card, so highlighted and plain
    // cards have matching size.
    val borderColor = if (amIHere) MaterialTheme.colorScheme.primary else Color.Transparent

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 160.dp)
            .border(2.dp, borderColor, RoundedCornerShape(12.dp)),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = containerColor)
    ) {
        Column(
            modifier = Modifier.padding(12.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Group numbers are shown from 1, while groupIndex starts at 0.
                Text("Grupo ${groupIndex + 1}", fontWeight = FontWeight.Bold, fontSize = scaledFont(16), color = MaterialTheme.colorScheme.onSurface)
                // The count turns red once the group is at or above maxSize. With size 3, "3/3" is
                // red and "2/3" is blue.
                Text(
                    "${members.size}/$maxSize",
                    fontWeight = FontWeight.Bold,
                    color = if (members.size >= maxSize) RojoSecundario else AzulPrincipal
                )
            }
            Divider()
            if (members.isEmpty()) {
                Text(
                    "Vacío",
                    modifier = Modifier.padding(vertical = 8.dp),
                    color = Color.Gray,
                    fontSize = scaledFont(12),
                    fontStyle = FontStyle.Italic
                )
            } else {
                // Each member gets one row, with the current user's name in bold.
                members.forEach { member ->
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            Icons.Default.Person,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(
                            member.name,
                            modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = scaledFont(12),
                            fontWeight = if (member.uid == currentUserId) FontWeight.Bold else FontWeight.Normal,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                        // Only the host sees the kick icon. It passes the member's uid to
                        // onKickMember.
                        if (isHost) {
                            Icon(
                                Icons.Default.Close,
                                contentDescription = "Echar",
                                modifier = Modifier.size(16.dp).clickable { onKickMember(member.uid) },
                                tint = RojoSecundario
                            )
                        }
                    }
                }
            }
            // The weighted spacer pushes the bottom control to the foot of the card, which is at
            // least 160 dp tall.
            Spacer(Modifier.weight(1f))
            // The host never gets join controls, only kick icons.
            if (!isHost) {
                // The checks run in order. A member sees "Estás aquí" even in a full group. Join
                // appears only when there is room and groups are not random. In random mode
                // nothing is shown. Otherwise the group is "Lleno".
                if (amIHere) {
                    Text(
                        "Estás aquí",
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = scaledFont(12),
                        fontWeight = FontWeight.Bold
                    )
                } else if (members.size < maxSize && !randomMode) {
                    Button(
                        onClick = onJoinClick,
                        modifier = Modifier.fillMaxWidth().height(36.dp),
                        contentPadding = PaddingValues(0.dp)
                    ) { Text("Unirse", fontSize = scaledFont(12)) }
                } else if (randomMode) {
                    // En modo aleatorio no se muestra nada
                } else {
                    Text(
                        "Lleno",
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        color = Color.Gray,
                        fontSize = scaledFont(12)
                    )
                }
            }
        }
    }
}

/**
 * A full-width row card for one person, with an optional subtitle, an optional "Profesor" label
 * and an optional kick icon that calls onKick.
 */
@Composable
internal fun NameCard(
    modifier: Modifier = Modifier,
    name: String,
    subtitle: String,
    highlighted: Boolean = false,
    showKick: Boolean = false,
    onKick: () -> Unit,
    showHostLabel: Boolean = false
) {
    // Highlighting takes precedence over the dark-theme colour, so the current user's card looks
    // the same in both themes.
    val containerColor = if (highlighted) {
        MaterialTheme.colorScheme.primaryContainer
    } else if (isSystemInDarkTheme()) {
        AzulPrincipal.copy(alpha = 0.5f)
    } else {
        Color(0xFFE3F2FD)
    }

    Card(
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        colors = CardDefaults.cardColors(containerColor = containerColor)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Default.Person, contentDescription = null, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(8.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    name,
                    fontSize = scaledFont(16),
                    fontWeight = if (highlighted) FontWeight.Bold else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // An empty subtitle drops the second line. Other participants in the single list
                // pass "" and show only their name.
                if (subtitle.isNotEmpty()) {
                    Text(subtitle, fontSize = scaledFont(12), color = Color.Gray)
                }
                // showHostLabel defaults to false, and no caller in this file sets it.
                if (showHostLabel) {
                    Text("Profesor", fontSize = scaledFont(12), fontWeight = FontWeight.Bold)
                }
            }
            // The kick icon is drawn only when showKick is set. The card itself does nothing else
            // on click.
            if (showKick) {
                Icon(
                    Icons.Default.Close,
                    contentDescription = "Echar",
                    modifier = Modifier.size(20.dp).clickable { onKick() },
                    tint = RojoSecundario
                )
            }
        }
    }
}
