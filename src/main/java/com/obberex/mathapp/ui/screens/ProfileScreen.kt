/*
 * Builds the student profile tab. It triggers cargarDatos, collects the view model's flows as
 * State objects and hands them to ProfileScreenContent, whose result is then invoked with the
 * Scaffold's padding. The screen owns only the two dialog flags and the handling of a successful
 * password change. The bell navigates with navController, while rootNavController is only passed
 * on to the content.
 */
package com.obberex.mathapp.ui.screens

import android.widget.Toast
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import com.obberex.mathapp.navigation.Screens
import com.obberex.mathapp.ui.components.LogaritmusTopBar
import com.obberex.mathapp.ui.viewmodel.ProfileViewModel

/**
 * Pestaña de perfil del alumno: carga sus datos y muestra ProfileScreenContent; la campana de la
 * barra superior lleva a los mensajes de sus profesores y se marca cuando hay alguno sin leer.
 */
@Composable
fun ProfileScreen(
    navController: NavHostController,
    rootNavController: NavController,
    viewModel: ProfileViewModel = viewModel()
) {
    val context = LocalContext.current

    // Se recarga cada vez que se vuelve a la pestaña, para ver las partidas recién jugadas.
    LaunchedEffect(Unit) { viewModel.cargarDatos() }

    val nombre = viewModel.nombreUsuario.collectAsState()
    val photoUrl = viewModel.userPhotoUrl.collectAsState()
    // A null name or photo becomes an empty string. Wrapping derivedStateOf in remember keeps one
    // derived state across recompositions instead of creating a new one each time.
    val nombreState = remember { derivedStateOf { nombre.value ?: "" } }
    val photoUrlState = remember { derivedStateOf { photoUrl.value ?: "" } }
    // The State objects themselves are passed to ProfileScreenContent, so their values are read
    // there and not here.
    val testHistory = viewModel.testHistory.collectAsState()
    val isLoadingTests = viewModel.isLoadingTests.collectAsState()
    val scapeRoomHistory = viewModel.scapeRoomHistory.collectAsState()
    val isLoadingScapeRooms = viewModel.isLoadingScapeRooms.collectAsState()
    val challengeHistory = viewModel.challengeHistory.collectAsState()
    val isLoadingChallenges = viewModel.isLoadingChallenges.collectAsState()
    val userStats = viewModel.userStats.collectAsState()
    val isLoadingStats = viewModel.isLoadingStats.collectAsState()
    val isChangingPassword = viewModel.isLoadingPasswordChange.collectAsState()
    val passwordStatus = viewModel.passwordChangeStatus.collectAsState()
    val hasNotifications = viewModel.hasNotifications.collectAsState()
    // Plain remember means dialog visibility resets if the activity is recreated.
    val showFontDialog = remember { mutableStateOf(false) }
    val showPasswordDialog = remember { mutableStateOf(false) }

    // Un cambio de contraseña correcto cierra el diálogo; los errores los muestra el propio diálogo.
    LaunchedEffect(passwordStatus.value) {
        if (passwordStatus.value == "SUCCESS") {
            Toast.makeText(context, "Contraseña actualizada", Toast.LENGTH_SHORT).show()
            showPasswordDialog.value = false
            viewModel.resetPasswordStatus()
        }
    }

    // The escape room counts are recomputed on every recomposition. With three won and two lost,
    // the content receives 3 and 2.
    val content = ProfileScreenContent(
        viewModel = viewModel,
        rootNavController = rootNavController,
        navController = navController,
        scapesCompletados = scapeRoomHistory.value.count { it.fueVictoria },
        scapesFallados = scapeRoomHistory.value.count { !it.fueVictoria },
        nombreState = nombreState,
        photoUrlState = photoUrlState,
        testHistoryState = testHistory,
        showFontDialogState = showFontDialog,
        showPasswordDialogState = showPasswordDialog,
        userStatsState = userStats,
        isLoadingStatsState = isLoadingStats,
        isLoadingTestsState = isLoadingTests,
        scapeRoomHistoryState = scapeRoomHistory,
        isLoadingScapeRoomsState = isLoadingScapeRooms,
        challengeHistoryState = challengeHistory,
        isLoadingChallengesState = isLoadingChallenges,
        isChangingPasswordState = isChangingPassword,
        passwordStatusState = passwordStatus
    )

    // WindowInsets(0.dp) stops the Scaffold from adding system-bar insets, so paddingValues covers
    // only the top bar.
    Scaffold(
        topBar = {
            LogaritmusTopBar(actions = {
                IconButton(onClick = { navController.navigate(Screens.NotificationScreen.screen) }) {
                    // The badge is a bare dot with no count. It only signals that hasNotifications
                    // is true.
                    BadgedBox(badge = { if (hasNotifications.value) Badge() }) {
                        Icon(Icons.Default.Notifications, contentDescription = "Notificaciones")
                    }
                }
            })
        },
        contentWindowInsets = WindowInsets(0.dp)
    ) { paddingValues ->
        content(paddingValues)
    }
}
