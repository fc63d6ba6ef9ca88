/*
 * Builds the teacher profile tab. On entry it asks the two view models to load the name, linked
 * students and recent sessions, then passes the collected flows as State objects to
 * TeacherProfileScreenContent, which reads them there. The top bar adds four shortcut cards that
 * navigate the nested controller. Three dialogs are declared after the Scaffold. The font and
 * password dialogs follow local flags that the content can set, and the invitation dialog follows
 * the view model's InvitationState. A LaunchedEffect closes the password dialog when the status
 * reports success.
 */
package com.obberex.mathapp.ui.screens

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import com.obberex.mathapp.navigation.Screens
import com.obberex.mathapp.ui.components.LogaritmusTopBar
import com.obberex.mathapp.ui.theme.AzulPrincipal
import com.obberex.mathapp.ui.viewmodel.InvitationState
import com.obberex.mathapp.ui.viewmodel.ProfileViewModel
import com.obberex.mathapp.ui.viewmodel.TeacherProfileViewModel
import com.obberex.mathapp.utils.scaledFont

/**
 * Pestaña de perfil del profesor: prepara los estados y el selector de foto de
 * TeacherProfileScreenContent, sus diálogos (letra, contraseña, código de invitación) y los accesos
 * a mensajes, buzón y retos diarios.
 */
@Composable
fun TeacherProfileScreen(
    navController: NavHostController,
    rootNavController: NavController,
    viewModel: ProfileViewModel = viewModel(),
    tViewModel: TeacherProfileViewModel = viewModel()
) {
    // The context is used for the success Toast and for the content resolver handed to the photo
    // upload.
    val context = LocalContext.current

    // Como en el perfil del alumno, las listas se recargan cada vez que se vuelve a la pestaña, para
    // ver las sesiones recién dirigidas y los alumnos vinculados o desvinculados.
    LaunchedEffect(Unit) { viewModel.cargarNombreUsuario(); tViewModel.fetchMyStudents(); tViewModel.fetchSessionHistory() }

    // These stay as State objects rather than delegated values because they are passed down whole
    // and read inside the content composable.
    val nombre = viewModel.nombreUsuario.collectAsState()
    val photoUrl = viewModel.userPhotoUrl.collectAsState()
    // derivedStateOf turns a null name or photo URL into an empty string, so the content never
    // gets null. Because it reads nombre.value and photoUrl.value inside, the remembered object
    // still follows later emissions.
    val nombreState = remember { derivedStateOf { nombre.value ?: "" } }
    val photoUrlState = remember { derivedStateOf { photoUrl.value ?: "" } }
    val isUploading = viewModel.isUploadingPhoto.collectAsState()
    val sessionHistory = tViewModel.sessionHistory.collectAsState()
    val alumnos = tViewModel.limitedStudents.collectAsState()
    // These three are unwrapped with by because the dialogs in this function use their current
    // values directly.
    val invitationState by tViewModel.invitationState.collectAsState()
    val passwordStatus by tViewModel.passwordChangeStatus.collectAsState()
    val isChangingPassword by tViewModel.isLoadingPasswordChange.collectAsState()
    // Both flags start false and are passed to the content, whose buttons set them to open the
    // dialogs declared at the end of this function.
    val showFontDialog = remember { mutableStateOf(false) }
    val showPasswordDialog = remember { mutableStateOf(false) }

    // Si el usuario cierra la galería sin elegir, no se sube nada.
    val imagePickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let { viewModel.uploadProfilePhoto(it, context.contentResolver) }
    }

    // Keyed on passwordStatus, the effect reruns whenever the status changes. Only the exact
    // string "SUCCESS" shows the toast, closes the dialog and asks the view model to reset the
    // status. Any other value leaves the dialog open so it can show an error.
    LaunchedEffect(passwordStatus) {
        if (passwordStatus == "SUCCESS") {
            Toast.makeText(context, "Contraseña actualizada", Toast.LENGTH_SHORT).show()
            showPasswordDialog.value = false
            tViewModel.resetPasswordStatus()
        }
    }

    // With zero content insets, the padding handed to the content covers only the top bar, not the
    // system bars.
    Scaffold(
        topBar = {
            Column {
                LogaritmusTopBar()
                // The four shortcuts share the row through weight 1f and navigate the tab's own
                // navController, not rootNavController.
                Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TeacherShortcut(Icons.AutoMirrored.Filled.Send, "Enviar mensaje") { navController.navigate(Screens.SendMessageScreen.screen) }
                    TeacherShortcut(Icons.Default.History, "Mensajes enviados") { navController.navigate(Screens.MessageHistoryScreen.screen) }
                    TeacherShortcut(Icons.Default.Inbox, "Buzón") { navController.navigate(Screens.BuzonProfesor.screen) }
                    TeacherShortcut(Icons.Default.EmojiEvents, "Retos diarios") { navController.navigate(Screens.DailyChallengeScreen.screen) }
                }
            }
        },
        contentWindowInsets = WindowInsets(0.dp)
    ) { paddingValues ->
        TeacherProfileScreenContent(
            paddingValues = paddingValues,
            imagePickerLauncher = imagePickerLauncher,
            viewModel = viewModel,
            rootNavController = rootNavController,
            navController = navController,
            tViewModel = tViewModel,
            nombre = nombreState,
            photoUrl = photoUrlState,
            isUploading = isUploading,
            showFontDialog = showFontDialog,
            showPasswordDialog = showPasswordDialog,
            sessionHistory = sessionHistory,
            listaAlumnosReal = alumnos
        )
    }

    // The dialogs come after the Scaffold, so each one is composed only while its flag is true.
    if (showFontDialog.value) {
        FontSettingsDialog(onDismiss = { showFontDialog.value = false })
    }
    if (showPasswordDialog.value) {
        // Dismissing also resets the status that feeds the error text. Only statuses that start
        // with "ERROR" reach the dialog as an error; null or "SUCCESS" give null.
        ChangePasswordDialog(
            onDismiss = {
                showPasswordDialog.value = false
                tViewModel.resetPasswordStatus()
            },
            onConfirm = { actualPass, newPass -> tViewModel.changePassword(actualPass, newPass) },
            isLoading = isChangingPassword,
            error = passwordStatus?.takeIf { it.startsWith("ERROR") }
        )
    }
    // El código generado solo se muestra aquí: al cerrar el diálogo se vuelve al estado inicial.
    if (invitationState !is InvitationState.Idle) {
        // Tapping outside and the Cerrar button both call resetInvitationState, which is the only
        // way this dialog closes.
        AlertDialog(
            onDismissRequest = { tViewModel.resetInvitationState() },
            title = { Text("Invitar profesor") },
            text = {
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    // Success shows the code and Error shows its message. Every other state that
                    // is not Idle falls to the spinner.
                    when (val state = invitationState) {
                        is InvitationState.Success -> {
                            Text(state.code, color = MaterialTheme.colorScheme.primary, fontSize = scaledFont(32), fontWeight = FontWeight.Bold)
                            Text("Compártelo con el nuevo profesor. Sirve para un único registro y caduca en 24 horas.", textAlign = TextAlign.Center, fontSize = scaledFont(14))
                        }
                        is InvitationState.Error -> Text(state.message, color = MaterialTheme.colorScheme.error)
                        else -> CircularProgressIndicator()
                    }
                }
            },
            confirmButton = { TextButton(onClick = { tViewModel.resetInvitationState() }) { Text("Cerrar") } }
        )
    }
}

/** Acceso directo del perfil del profesor: icono y texto en una tarjeta pequeña. */
@Composable
private fun RowScope.TeacherShortcut(icon: ImageVector, label: String, onClick: () -> Unit) {
    // As a RowScope extension the card can take weight(1f) from the enclosing Row. The icon has no
    // content description because the text label beside it carries the meaning, and that label is
    // limited to two lines.
    Card(onClick = onClick, modifier = Modifier.weight(1f)) {
        Column(Modifier.fillMaxWidth().padding(vertical = 8.dp, horizontal = 4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(icon, contentDescription = null, tint = AzulPrincipal)
            Text(label, fontSize = scaledFont(11), textAlign = TextAlign.Center, maxLines = 2)
        }
    }
}
