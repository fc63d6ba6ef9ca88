/*
 * Lays out the teacher profile as one vertically scrolling column and turns each user action into
 * a view-model call, a dialog flag or a navigation. The column reads every State holder's value
 * directly, so any change to name, photo, upload status, session history or student list
 * recomposes it. The MutableState flags only switch dialogs on, so whatever shows those dialogs
 * must also reset them. Leaving for login goes through rootNavController, while all destinations
 * inside the profile use navController.
 */
package com.obberex.mathapp.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import com.obberex.mathapp.data.model.Alumno
import com.obberex.mathapp.data.model.TeacherSessionReport
import com.obberex.mathapp.navigation.Screens
import com.obberex.mathapp.ui.viewmodel.ProfileViewModel
import com.obberex.mathapp.ui.viewmodel.TeacherProfileViewModel

/**
 * Scrollable body of the teacher profile: header, session history, students and actions.
 */
@Composable
internal fun TeacherProfileScreenContent(
    paddingValues: PaddingValues,
    imagePickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    viewModel: ProfileViewModel,
    rootNavController: NavController,
    navController: NavHostController,
    tViewModel: TeacherProfileViewModel,
    nombre: State<String>,
    photoUrl: State<String>,
    isUploading: State<Boolean>,
    showFontDialog: MutableState<Boolean>,
    showPasswordDialog: MutableState<Boolean>,
    sessionHistory: State<List<TeacherSessionReport>>,
    listaAlumnosReal: State<List<Alumno>>
) {
    // Background comes before padding, so the colour also fills the padded edges; padding comes
    // after verticalScroll, so it scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(paddingValues),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The image launcher only asks for any image MIME type; the chosen Uri is handled in the
        // launcher's own callback, not here.
        PerfilHeader(
            nombre = nombre.value,
            photoUrl = photoUrl.value,
            isUploading = isUploading.value,
            onPickImage = { imagePickerLauncher.launch("image/*") },
            onOpenFontDialog = { showFontDialog.value = true },
            onLogout = {
                viewModel.cerrarSesion()
                rootNavController.navigate(Screens.LoginScreen.screen) {
                    // Popping up to the root graph itself with inclusive = true empties the back
                    // stack, so Back from login cannot return to this screen after logout.
                    popUpTo(rootNavController.graph.id) { inclusive = true }
                    // This keeps a login screen already on top from being stacked a second time if
                    // logout fires twice.
                    launchSingleTop = true
                }
            },
            onChangePassword = { showPasswordDialog.value = true },
            onAyudaClick = { navController.navigate("about_app") }
        )
        // This gap separates the header from the first card.
        Spacer(Modifier.height(8.dp))
        CardSection {
            // The detail route carries the session id as a path segment appended to a literal
            // prefix.
            HistorialTestsTeacherSection(
                sessions = sessionHistory.value,
                onVerHistorialDetallado = { navController.navigate("teacherTestHistory") },
                onVerDetalleSesion = { sessionId ->
                    navController.navigate("teacherTestDetails/$sessionId")
                }
            )
        }
        CardSection {
            // Unlike the literal routes around it, the student profile route is built by the
            // Screens helper from the student's id.
            AlumnosSection(
                alumnos = listaAlumnosReal.value,
                onVerTodos = { navController.navigate("allStudents") },
                onVerPerfilAlumno = { alumno ->
                    navController.navigate(Screens.StudentProfileScreen.createRoute(alumno.id))
                }
            )
        }
        ManageProblemsButton(
            onClick = { navController.navigate("myProblems") }
        )
        // The button only asks the view model to generate and save a code, and this layout never
        // reads the code back.
        InviteTeacherButton(
            onInvite = { tViewModel.generateAndSaveCode() }
        )
        // This trailing space keeps the last button from sitting flush against the bottom edge of
        // the scrolled content.
        Spacer(Modifier.height(16.dp))
    }
}
