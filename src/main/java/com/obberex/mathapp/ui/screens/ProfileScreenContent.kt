/*
 * Renders the profile screen as a callable object: the host builds it from the view model, two
 * navigation controllers, the scape counts and a set of Compose state holders, then calls it with
 * the scaffold padding. Because invoke reads each state's value during composition, any change to
 * those states recomposes the header, cards or dialogs. The two MutableState flags are set here by
 * header callbacks and cleared by dialog dismissals. Logout navigates on the root controller,
 * while help and the history cards navigate on the inner NavHostController.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.PaddingValues
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import com.obberex.mathapp.data.model.ChallengeHistoryItem
import com.obberex.mathapp.data.model.ScapeRoomHistoryItem
import com.obberex.mathapp.data.model.TestHistoryItem
import com.obberex.mathapp.data.model.UserStats
import com.obberex.mathapp.navigation.Screens
import com.obberex.mathapp.ui.viewmodel.ProfileViewModel

/**
 * Lambda que renderiza el contenido principal de ProfileScreen (Column con scroll) + diálogos.
 */
internal class ProfileScreenContent(
    private val viewModel: ProfileViewModel,
    private val rootNavController: NavController,
    private val navController: NavHostController,

    private val scapesCompletados: Int,
    private val scapesFallados: Int,

    // estados
    private val nombreState: State<String>,
    private val photoUrlState: State<String>,
    private val testHistoryState: State<List<TestHistoryItem>>,
    private val showFontDialogState: MutableState<Boolean>,
    private val showPasswordDialogState: MutableState<Boolean>,
    private val userStatsState: State<UserStats?>,
    private val isLoadingStatsState: State<Boolean>,
    private val isLoadingTestsState: State<Boolean>,
    private val scapeRoomHistoryState: State<List<ScapeRoomHistoryItem>>,
    private val isLoadingScapeRoomsState: State<Boolean>,
    private val challengeHistoryState: State<List<ChallengeHistoryItem>>,
    private val isLoadingChallengesState: State<Boolean>,
    private val isChangingPasswordState: State<Boolean>,
    private val passwordStatusState: State<String?>
) {
    /**
     * Declared as operator invoke so the host can call an instance like a composable function, for
     * example content(paddingValues).
     */
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        // Padding comes after verticalScroll, so it applies to the scrolled content: the header
        // starts below the scaffold bars, and that inset scrolls away with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .verticalScroll(rememberScrollState())
                .padding(paddingValues)
        ) {
            // HEADER
            PerfilHeader(
                nombre = nombreState.value,
                photoUrl = photoUrlState.value,
                onOpenFontDialog = { showFontDialogState.value = true },
                onLogout = {
                    viewModel.cerrarSesion()
                    // Vuelve al login limpiando la pila de navegación
                    rootNavController.navigate(Screens.LoginScreen.screen) {
                        // popUpTo the root graph itself with inclusive = true removes every entry
                        // (login already left the stack at sign-in), so Back from login cannot
                        // return to the profile.
                        popUpTo(rootNavController.graph.id) {
                            inclusive = true
                        }
                        // Keeps a repeated logout tap from pushing a second login destination on
                        // top of one already showing.
                        launchSingleTop = true
                    }
                },
                onChangePassword = { showPasswordDialogState.value = true },
                onAyudaClick = { navController.navigate("about_app") },
                completados = scapesCompletados,
                fallados = scapesFallados,
                totalPruebas = testHistoryState.value.size
            )

            // Puts an 8 dp gap between the header and the first card.
            Spacer(modifier = Modifier.height(8.dp))

            // SECCIONES
            CardSection(content = profileStatsCard(userStatsState, isLoadingStatsState))
            // The history cards get the inner navController, so taps on them stay inside the
            // nested host rather than the root graph.
            CardSection(content = profileTestsCard(navController, testHistoryState, isLoadingTestsState))
            CardSection(content = profileScapeRoomsCard(navController, scapeRoomHistoryState, isLoadingScapeRoomsState))
            CardSection(content = profileChallengesCard(navController, challengeHistoryState, isLoadingChallengesState))
            // The topics card reads the same stats state and loading flag as the stats card.
            CardSection(content = profileTemasDominadosCard(userStatsState, isLoadingStatsState))
        }

        // Diálogos
        if (showFontDialogState.value) {
            // The dialogs are composed after the Column rather than inside it, so they are not
            // part of the scrolling content; only onDismiss clears the flag.
            FontSettingsDialog(
                onDismiss = { showFontDialogState.value = false }
            )
        }

        // Dismissal also asks the view model to reset the password status before the dialog can be
        // opened again.
        if (showPasswordDialogState.value) {
            // onConfirm leaves the dialog open and hands the request to the view model. Only
            // statuses starting with "ERROR" reach the dialog as an error: "ERROR..." is passed
            // through, while any other status, or null, gives null.
            ChangePasswordDialog(
                onDismiss = {
                    showPasswordDialogState.value = false
                    viewModel.resetPasswordStatus()
                },
                onConfirm = { actualPass, newPass ->
                    viewModel.changePassword(actualPass, newPass)
                },
                isLoading = isChangingPasswordState.value,
                error = passwordStatusState.value?.takeIf { it.startsWith("ERROR") }
            )
        }
    }
}
