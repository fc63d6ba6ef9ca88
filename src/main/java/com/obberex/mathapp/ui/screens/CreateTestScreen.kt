/*
 * Teacher test bank screen driven by two view models: TestListViewModel supplies the searchable
 * lists of own and shared tests plus errors, and LobbyViewModel creates live sessions. Cards write
 * the chosen test into remembered state shared with this screen and raise a flag. The delete
 * confirmation and the group-size dialog at the bottom appear only when both the test and its flag
 * are set. Confirming the group dialog calls createSession. When the lobby state later carries a
 * code, the screen navigates to the lobby and acknowledges it. Errors from either view model
 * surface as snackbars.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.obberex.mathapp.data.model.Test
import com.obberex.mathapp.navigation.Screens
import com.obberex.mathapp.ui.theme.RojoSecundario
import com.obberex.mathapp.ui.viewmodel.AppViewModelProvider
import com.obberex.mathapp.ui.viewmodel.LobbyViewModel
import com.obberex.mathapp.ui.viewmodel.TestListViewModel
import com.obberex.mathapp.utils.TestCreationFlowState
import com.obberex.mathapp.utils.scaledFont

/**
 * Banco de tests del profesor: sus tests y los compartidos, búsqueda, borrado, edición y el paso
 * a una sesión en directo (tamaño de grupo y modo) que lleva a la sala de espera. Editar y ver
 * los abren las propias tarjetas.
 */
@Composable
fun CreateTestScreen(
    navController: NavController,
    viewModel: TestListViewModel = viewModel(),
    lobbyViewModel: LobbyViewModel = viewModel(factory = AppViewModelProvider.Factory)
) {
    // Both flows are collected so a change in either recomposes the screen, and the spinner below
    // shows while either one is loading.
    val uiState by viewModel.uiState.collectAsState()
    val lobbyState by lobbyViewModel.uiState.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    // Las tarjetas (MyTestItemContent y SharedTestItemContent) guardan el test elegido y levantan el diálogo.
    val selectedTestForLobby = remember { mutableStateOf<Test?>(null) }
    // Dialog flags are compared with == true below, so only an explicit true opens a dialog.
    val showGroupDialog = remember { mutableStateOf<Boolean?>(false) }
    // Only the own-test cards are handed testToDelete and showDeleteDialog, so the shared list
    // offers no deletion from this screen.
    val testToDelete = remember { mutableStateOf<Test?>(null) }
    val showDeleteDialog = remember { mutableStateOf<Boolean?>(false) }

    // La sesión ya existe: se abre la sala con su código y se limpia la señal para no repetirlo.
    LaunchedEffect(lobbyState.navigateToLobbyCode) {
        lobbyState.navigateToLobbyCode?.let { code ->
            navController.navigate(Screens.LobbyScreen.createRoute(code))
            lobbyViewModel.onLobbyNavigationHandled()
        }
    }
    // Each effect restarts only when its error value changes, so the same message twice in a row
    // shows a single snackbar. A new value cancels the coroutine still suspended in showSnackbar,
    // which removes the pending snackbar.
    LaunchedEffect(uiState.error) { uiState.error?.let { snackbarHostState.showSnackbar(it) } }
    LaunchedEffect(lobbyState.error) { lobbyState.error?.let { snackbarHostState.showSnackbar(it) } }

    Scaffold(
        topBar = { BackTopBar("Mis Tests", navController) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                text = { Text("Nuevo test") },
                icon = { Icon(Icons.Default.Add, contentDescription = "Nuevo test") },
                onClick = {
                    // Un test nuevo empieza siempre con el borrador vacío.
                    TestCreationFlowState.clear()
                    navController.navigate(Screens.NewTestScreen.screen)
                },
                containerColor = MaterialTheme.colorScheme.primary
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The field shows uiState.searchText, so what is typed appears only once
            // onSearchTextChanged has updated the view model state.
            OutlinedTextField(
                value = uiState.searchText,
                onValueChange = { viewModel.onSearchTextChanged(it) },
                placeholder = { Text("Buscar test...") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = "Buscar") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
            )
            // While either view model is loading, including while a session is being created, the
            // spinner replaces the whole list.
            if (uiState.isLoading || lobbyState.isLoading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            } else {
                // The 96dp bottom padding lets the last card scroll clear of the floating button.
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                    contentPadding = PaddingValues(bottom = 96.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    item { TestListHeader("Mis Tests (${uiState.myTests.size})") }
                    // MyTestItemContent returns a function of the item scope and index, which is
                    // invoked right away with this LazyItemScope. Items have no key, so their
                    // identity follows list position.
                    items(uiState.myTests.size) { index ->
                        MyTestItemContent(uiState.myTests, navController, selectedTestForLobby, showGroupDialog, testToDelete, showDeleteDialog)(this, index)
                    }
                    // The empty hint exists only for own tests. An empty shared list shows just
                    // its header with the count 0.
                    if (uiState.myTests.isEmpty()) {
                        item { Text("Aún no has creado ningún test.", color = Color.Gray, fontSize = scaledFont(14)) }
                    }
                    // The shared-test cards get the lobby selection state only, so they can open
                    // the group dialog but not the delete dialog.
                    item { TestListHeader("Tests compartidos (${uiState.otherTests.size})") }
                    items(uiState.otherTests.size) { index ->
                        SharedTestItemContent(uiState.otherTests, navController, selectedTestForLobby, showGroupDialog)(this, index)
                    }
                }
            }
        }
    }

    // Resets both the flag and the test so the next opening starts from a clean pair. It runs
    // right after deleteTest is called, without waiting for any result.
    val closeDelete = { showDeleteDialog.value = false; testToDelete.value = null }
    // takeIf needs both a chosen test and an explicit true flag, so either one alone shows
    // nothing.
    testToDelete.value?.takeIf { showDeleteDialog.value == true }?.let { test ->
        AlertDialog(
            onDismissRequest = closeDelete,
            title = { Text("Confirmar Borrado") },
            text = { Text("¿Estás seguro de que quieres borrar el test \"${test.titulo}\"? Esta acción no se puede deshacer.") },
            confirmButton = {
                Button(
                    onClick = { viewModel.deleteTest(test.id); closeDelete() },
                    colors = ButtonDefaults.buttonColors(containerColor = RojoSecundario)
                ) { Text("Borrar") }
            },
            dismissButton = { OutlinedButton(onClick = closeDelete) { Text("Cancelar") } }
        )
    }

    // Confirming creates the session and closes the dialog at once. Navigation to the lobby
    // happens later through the navigateToLobbyCode effect, and the spinner covers the wait.
    val closeShare = { showGroupDialog.value = false; selectedTestForLobby.value = null }
    selectedTestForLobby.value?.takeIf { showGroupDialog.value == true }?.let { test ->
        GroupSizeDialog(
            test = test,
            onDismiss = closeShare,
            onConfirm = { groupSize, random ->
                lobbyViewModel.createSession(test.id, test.titulo, groupSize, random)
                closeShare()
            }
        )
    }
}

/**
 * Section heading in the primary colour, with extra top padding to separate the own list from the
 * shared list.
 */
@Composable
private fun TestListHeader(text: String) {
    Text(
        text = text,
        fontWeight = FontWeight.Bold,
        fontSize = scaledFont(22),
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(top = 16.dp, bottom = 4.dp)
    )
}

/**
 * Group size and mode are remembered inside the dialog, so each opening starts again from size 1
 * and random groups. GroupSelectionChips receives the state holder itself and returns content that
 * is invoked in the FlowRow scope.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun GroupSizeDialog(test: Test, onDismiss: () -> Unit, onConfirm: (Int, Boolean) -> Unit) {
    val groupSize = remember { mutableIntStateOf(1) }
    // random is passed to onConfirm even at size 1, when the radio buttons are hidden. It then
    // carries its last value, which is true unless it was changed before going back to size 1.
    var random by remember { mutableStateOf(true) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Compartir \"${test.titulo}\"") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Tamaño de los grupos", fontSize = scaledFont(16), fontWeight = FontWeight.SemiBold)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { GroupSelectionChips(groupSize)(this) }
                // Con grupos de más de uno se elige cómo se reparten los alumnos.
                if (groupSize.intValue > 1) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = random, onClick = { random = true })
                        Text("Grupos aleatorios", fontSize = scaledFont(14))
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = !random, onClick = { random = false })
                        Text("Los alumnos eligen su grupo", fontSize = scaledFont(14))
                    }
                }
            }
        },
        confirmButton = { Button(onClick = { onConfirm(groupSize.intValue, random) }) { Text("Crear sala") } },
        dismissButton = { OutlinedButton(onClick = onDismiss) { Text("Cancelar") } }
    )
}
