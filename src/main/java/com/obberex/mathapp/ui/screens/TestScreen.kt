/*
 * Lets a user type a session code, asks LobbyViewModel to join that session, and moves to the
 * lobby once the view model's state holds a session. Typed text lives in codigoSesion and reaches
 * the view model only through the Continuar button. The result comes back through uiState:
 * isLoading locks the form, error goes to a snackbar, and session triggers navigation. One
 * SnackbarHostState also shows messages that other screens leave on this back-stack entry under
 * two keys. A back press only exits the Activity if it comes within 2000 ms of the previous one,
 * and the create-test button appears only for the role string "PROFESOR".
 */
package com.obberex.mathapp.ui.screens

import android.app.Activity
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.obberex.mathapp.R
import com.obberex.mathapp.navigation.Screens
import com.obberex.mathapp.ui.viewmodel.AppViewModelProvider
import com.obberex.mathapp.ui.viewmodel.LobbyViewModel
import com.obberex.mathapp.ui.viewmodel.UserViewModel
import com.obberex.mathapp.utils.scaledFont
import kotlinx.coroutines.delay

/**
 * Pantalla principal para realizar y gestionar Tests.
 * Proporciona la interfaz para unirse a una sesión mediante un código único o para crear una nueva si el usuario es profesor.
 * Utiliza una Box con un formulario central que incluye validación de entrada y navegación al Lobby.
 * Incluye manejo de estados de carga, errores mediante Snackbar y gestión de retroceso para salir de la app.
 *
 * @param navController Controlador de navegación para las transiciones.
 * @param viewModel ViewModel que gestiona la lógica de las sesiones.
 * @param userViewModel ViewModel del usuario para conocer el rol actual.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TestScreen(
    navController: NavController,
    viewModel: LobbyViewModel = viewModel(factory = AppViewModelProvider.Factory),
    userViewModel: UserViewModel = viewModel()
) {

    // Holds the code as typed, already uppercased and at most 6 characters long, because
    // onValueChange only ever stores filtered input.
    var codigoSesion by remember { mutableStateOf("") }
    // Each new uiState emission recomposes the screen, and the effects below key on its session
    // and error fields.
    val uiState by viewModel.uiState.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    // The role is compared with the exact literal "PROFESOR" when deciding whether to show the
    // floating action button.
    val role by userViewModel.role.collectAsState()
    val isDark = isSystemInDarkTheme()
    // Used by the background tap handler to drop focus from the text field.
    val focusManager = LocalFocusManager.current

    // Navegar al lobby cuando se crea o une a una sesión
    LaunchedEffect(uiState.session) {
        // The effect restarts only when session changes to a different value, so the block runs
        // once for each new session. Navigation happens first, and then the view model is asked to
        // clear that state.
        uiState.session?.let { session ->
            navController.navigate(Screens.LobbyScreen.createRoute(session.code))
            viewModel.clearSessionState()    // limpiamos estado tras navegar
        }
    }

    // Mostrar mensajes de error desde el ViewModel
    LaunchedEffect(uiState.error) {
        // showSnackbar suspends until the snackbar is dismissed. If error changes in the meantime,
        // the effect is cancelled and the new message is shown instead. The same error value
        // arriving twice in a row does not restart the effect, so it is not shown again.
        uiState.error?.let { snackbarHostState.showSnackbar(it) }
    }

    // Mostrar mensajes devueltos al entrar en la pantalla (ej.: desde el lobby)
    val currentBackStackEntry = navController.currentBackStackEntry
    // The entry can be null, for example before a graph is set. In that case both message paths
    // below fall back to null, and no snackbar is shown.
    val savedStateHandle = currentBackStackEntry?.savedStateHandle
    // The LiveData value is read once during each recomposition and is not observed. A message
    // stored while this screen is already showing appears only after some other state change
    // recomposes the screen.
    val lobbyMessage = savedStateHandle
        ?.getLiveData<String?>("lobby_message")
        ?.value
    // Keying on the message text means the effect runs once for each distinct message. It does not
    // run again for the same text.
    LaunchedEffect(key1 = lobbyMessage) {
        lobbyMessage?.let {
            snackbarHostState.showSnackbar(it)
            // The key is removed only after showSnackbar returns, which means after the snackbar
            // is dismissed. If the effect is cancelled first, the key stays in the handle.
            savedStateHandle?.remove<String>("lobby_message")
        }
    }

    // Mensajes enviados a esta pantalla desde otras pantallas
    val navigationMessage by (
        currentBackStackEntry
            ?.savedStateHandle
            ?.getStateFlow<String?>("home_snackbar_message", null)
            ?.collectAsState()
            ?: remember { mutableStateOf<String?>(null) }
        )
    // Unlike lobby_message, this value comes from a StateFlow collected as state, so a message set
    // while the screen is visible triggers the effect immediately.
    LaunchedEffect(navigationMessage) {
        navigationMessage?.let {
            snackbarHostState.showSnackbar(it)
            currentBackStackEntry
                ?.savedStateHandle
                ?.remove<String>("home_snackbar_message")
        }
    }



// GESTIÓN DE RETROCESO PARA SALIR DE LA APP

    var backPressedOnce by remember { mutableStateOf(false) }

    // Setting the flag to true starts a 2000 ms timer that clears it again. A later press within
    // that window finds the flag still true.
    LaunchedEffect(backPressedOnce) {
        if (backPressedOnce) {
            delay(2000)
            backPressedOnce = false
        }
    }

    val context = LocalContext.current

    // On the first press the flag is set and a toast is shown. A second press before the timer
    // resets the flag finishes the Activity. If the context is not an Activity, the safe cast
    // yields null and that second press does nothing.
    BackHandler(enabled = true) {
        if (backPressedOnce) {
            // Cerrar la app
            (context as? Activity)?.finish()
        } else {
            backPressedOnce = true
            Toast
                .makeText(context, "Pulsa atrás otra vez para salir", Toast.LENGTH_SHORT)
                .show()
        }
    }


    // The Scaffold's content padding is applied only to the inner Box, so the background image
    // still covers the whole screen, including the area behind the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Tests") },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    titleContentColor = MaterialTheme.colorScheme.onPrimary
                )
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = {
            if (role == "PROFESOR") {
                // This button is composed only while role equals "PROFESOR". It navigates straight
                // to the create screen without going through the view model.
                ExtendedFloatingActionButton(
                    text = { Text("Crear test") },
                    icon = { Icon(Icons.Default.Add, contentDescription = "Crear") },
                    onClick = {
                        navController.navigate(Screens.CreateTestScreen.screen)
                    },
                    containerColor = MaterialTheme.colorScheme.primary
                )
            }
        }
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    // A tap anywhere on the background clears focus, which hides the soft
                    // keyboard. Taps on the text field and the buttons are handled by those
                    // controls themselves.
                    detectTapGestures(
                        onTap = { focusManager.clearFocus() }
                    )
                },
            contentAlignment = Alignment.Center
        ) {
            // FONDO
            Image(
                painter = painterResource(if (isDark) R.drawable.fondooscuro else R.drawable.fondoclaro),
                contentDescription = "Background",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )

            // imePadding shrinks this box while the keyboard is open, so the centred card moves up
            // and stays visible above it.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .imePadding(),
                contentAlignment = Alignment.Center
            ) {
                // ÁREA PRINCIPAL EN BLANCO Y NEGRO
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.9f)
                        .widthIn(max = 400.dp)
                        .wrapContentHeight()
                        .background(
                            color = (if (isDark) Color.Black else Color.White),
                            shape = RoundedCornerShape(20.dp)
                        )
                        .padding(24.dp),
                    contentAlignment = Alignment.TopStart // <-- dentro del cuadro, arriba izquierda

                ) {
                    // When the keyboard leaves less height than the card needs, the vertical
                    // scroll lets the field and the button be reached.
                    Column(
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                        modifier = Modifier.verticalScroll(rememberScrollState())
                    ) {

                        Text(
                            text = "Tests",
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = scaledFont(28),
                            textAlign = TextAlign.Center
                        )

                        Spacer(Modifier.height(8.dp))

                        Text(
                            text = "Introduce el código de sesión del test que quieres realizar",
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                            fontSize = scaledFont(14),
                            textAlign = TextAlign.Center
                        )

                        Spacer(Modifier.height(32.dp))

                        // An edit that would make the text longer than 6 characters is dropped
                        // entirely rather than cut short. For example, pasting "abcdefg" keeps the
                        // previous value, while typing "ab12" stores "AB12".
                        OutlinedTextField(
                            value = codigoSesion,
                            onValueChange = {
                                if (it.length <= 6) codigoSesion = it.uppercase()
                            },
                            label = { Text("Código de 6 caracteres") },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                            enabled = !uiState.isLoading,
                            trailingIcon = {
                                if (codigoSesion.isNotEmpty()) {
                                    // The clear button is shown only when there is text, and
                                    // tapping it empties the field.
                                    IconButton(onClick = { codigoSesion = "" }) {
                                        Icon(Icons.Default.Close, contentDescription = "Borrar")
                                    }
                                }
                            },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text)
                        )

                        Spacer(Modifier.height(24.dp))

                        // The button is enabled only when the code is not blank and no request is
                        // running. The onClick checks for blank text again before calling the view
                        // model.
                        Button(
                            onClick = {
                                if (codigoSesion.isNotBlank()) {
                                    // The code is sent as stored, with no check that it is exactly
                                    // 6 characters long. A shorter code such as "AB1" is still
                                    // passed to joinSession.
                                    viewModel.joinSession(codigoSesion)
                                }
                            },
                            modifier = Modifier.fillMaxWidth().height(50.dp),
                            enabled = codigoSesion.isNotBlank() && !uiState.isLoading
                        ) {
                            // While isLoading is true, a spinner replaces the label, and both the
                            // button and the text field are disabled.
                            if (uiState.isLoading) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(24.dp),
                                    color = Color.White
                                )
                            } else {
                                Text("Continuar", fontSize = scaledFont(16))
                            }
                        }
                    }
                }
            }
        }
    }
}
