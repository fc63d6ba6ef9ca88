/*
 * Shows one student's profile and lets the viewer change the student's photo or unlink the
 * student. StudentProfileScreen collects each StateFlow of StudentProfileViewModel into Compose
 * state, derives win and loss counts, and lays out a gradient banner, a back button and a
 * scrolling column of section cards. StudentHeader draws the photo decoded from Base64, or a
 * default logo, beside the name and three counters. Tapping the avatar opens the system content
 * picker and passes the chosen Uri to uploadProfilePhoto. Unlinking goes through a confirmation
 * dialog to unlinkStudent, and the screen pops itself once unlinkSuccess turns true.
 */
package com.obberex.mathapp.ui.screens

import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.obberex.mathapp.R
import com.obberex.mathapp.navigation.Screens
import com.obberex.mathapp.ui.theme.AzulPrincipal
import com.obberex.mathapp.ui.theme.RojoSecundario
import com.obberex.mathapp.ui.viewmodel.StudentProfileViewModel
import com.obberex.mathapp.utils.scaledFont

/**
 * The default viewModel() gives the instance scoped to the nearest ViewModelStoreOwner, so the
 * same model survives recomposition and the screen only reads its flows and calls its actions.
 */
@Composable
fun StudentProfileScreen(navController: NavHostController, model: StudentProfileViewModel = viewModel()) {
    // collectAsState starts from each flow's current value and recomposes the screen whenever any
    // collected flow emits.
    val nombreEstudiante by model.studentName.collectAsState()
    val historialScapes by model.scapeRoomHistory.collectAsState()
    val isLoadingScapeRooms by model.isLoadingScapeRooms.collectAsState()
    val historialTests by model.testHistory.collectAsState()
    val isLoadingTests by model.isLoadingTests.collectAsState()
    val userStats by model.userStats.collectAsState()
    val isLoadingStats by model.isLoadingStats.collectAsState()
    val studentIdaux by model.studentIdaux.collectAsState()
    val studentPhotoUrl by model.studentPhotoUrl.collectAsState()
    val isUploadingPhoto by model.isUploadingPhoto.collectAsState()
    val challengeHistory by model.challengeHistory.collectAsState()
    val isLoadingChallenges by model.isLoadingChallenges.collectAsState()

    // Every history entry counts toward exactly one of the two totals, so victorias plus derrotas
    // always equals historialScapes.size; with 5 entries of which 3 have fueVictoria true, this
    // gives 3 and 2. Both are recomputed on every recomposition.
    val victorias = historialScapes.count { it.fueVictoria }
    val derrotas = historialScapes.count { !it.fueVictoria }

    val context = LocalContext.current
    val contentResolver = context.contentResolver
    // The uri is null when the picker is closed without a choice, and then nothing is uploaded.
    // The content resolver is passed along so the model can read the picked content.
    val pickImageLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let { model.uploadProfilePhoto(it, contentResolver) }
    }

    val isUnlinking by model.isUnlinking.collectAsState()
    val unlinkSuccess by model.unlinkSuccess.collectAsState()

    var showUnlinkConfirmDialog by remember { mutableStateOf(false) }

    // Keyed on unlinkSuccess, the effect reruns only when the value changes. If the flow is
    // already true on first composition, the screen leaves at once.
    LaunchedEffect(unlinkSuccess) {
        if (unlinkSuccess) {
            navController.popBackStack()
        }
    }

    // The flag lives in remember, not rememberSaveable, so an open dialog is lost on a
    // configuration change. Confirm closes the dialog right after calling unlinkStudent, and the
    // outcome arrives later through isUnlinking and unlinkSuccess.
    if (showUnlinkConfirmDialog) {
        AlertDialog(
            onDismissRequest = { showUnlinkConfirmDialog = false },
            title = { Text("Confirmar Desvinculación") },
            text = { Text("¿Estás seguro de que deseas desvincular a este alumno? Perderás el acceso a su información y no podrás📢 asignarle nuevas pruebas. Esta acción no se puede deshacer fácilmente.") },
            confirmButton = {
                Button(
                    onClick = {
                        model.unlinkStudent()
                        showUnlinkConfirmDialog = false
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                ) { Text("Desvincular") }
            },
            dismissButton = {
                TextButton(onClick = { showUnlinkConfirmDialog = false }) { Text("Cancelar") }
            }
        )
    }

        // Children of this Box stack in order, so the scrolling column, added last, draws over the
        // banner and back button where they overlap.
        Box(modifier = Modifier.fillMaxSize()) {
        // Only the bottom two corners of the 220dp banner are rounded.
        Box(modifier=Modifier.fillMaxWidth()
            .height(220.dp)
            .background(Brush.verticalGradient(listOf(AzulPrincipal,AzulPrincipal.copy(alpha=0.85f))), RoundedCornerShape(0.dp,0.dp,32.dp,32.dp))) {
            Column(modifier = Modifier.align(Alignment.TopStart)
                .padding(start=56.dp, top=50.dp, end=16.dp)) {
                Text("PERFIL DEL ALUMNO", color=Color.White, fontSize=24.sp, fontWeight=FontWeight.Bold)              }
        }
        IconButton(onClick={navController.popBackStack()}, modifier=Modifier.padding(start=16.dp,top=40.dp).align(Alignment.TopStart)) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver", tint=Color.White)
        }
    // The top padding comes before verticalScroll, so the scroll viewport starts 140dp down, 80dp
    // above the banner's bottom edge, and the first card overlaps the banner. The second padding
    // is inside the scrolled content.
    Column(modifier=Modifier.fillMaxSize().padding(top=140.dp).verticalScroll(rememberScrollState()).padding(horizontal=16.dp,vertical=8.dp)) {
        StudentHeader(onEditPhotoClick = { pickImageLauncher.launch("image/*") }, name = nombreEstudiante, photoBase64 = studentPhotoUrl, isUploading = isUploadingPhoto, scapesWon = victorias,scapesLost = derrotas, testsPassed = historialTests.size)
        Spacer(modifier = Modifier.height(12.dp))

        // This section and TemasDominadosSection read the same userStats and loading flag.
        CardSection {
            PreguntasStats(userStats = userStats, isLoadingStats = isLoadingStats)
        }
        CardSection {
            // Each argument is passed as a State from rememberUpdatedState, and the trailing ()
            // invokes the function this call returns.
            StudentTestsSection(
                navController = navController,
                studentId = rememberUpdatedState(studentIdaux),
                testHistory = rememberUpdatedState(historialTests),
                isLoadingTests = rememberUpdatedState(isLoadingTests)
            )()
        }

        CardSection {
            // Both routes carry studentIdaux, and a tapped entry adds its idScape to the detail
            // route.
            ScapeRoomsSection(
                historial = historialScapes,
                isLoading = isLoadingScapeRooms,
                onVerMasClick = {
                    navController.navigate(Screens.AllScapeHistoryScreen.createRoute(studentIdaux))
                },
                onScapeClick = { idScape ->
                    navController.navigate(Screens.ScapeRoomDetailsScreen.createRoute(idScape, studentIdaux))
                }
            )
        }

        CardSection {
            // Unlike the other routes, the detail route is built as a literal string around
            // submissionId instead of through Screens.
            ChallengeHistorySection(
                historial = challengeHistory,
                isLoading = isLoadingChallenges,
                onVerMasClick = {
                    navController.navigate(Screens.AllChallengeHistoryScreen.createRoute(studentIdaux))
                },
                navigateToDetail = { submissionId ->
                    navController.navigate("challenge_detail/$submissionId")
                }
            )
        }
        CardSection {
            TemasDominadosSection(userStats = userStats, isLoadingStats = isLoadingStats)
        }

        Spacer(modifier = Modifier.height(24.dp))

        // Botón de Desvincular
        Button(
            onClick = { showUnlinkConfirmDialog = true },
            modifier = Modifier.fillMaxWidth().height(56.dp),
            enabled = !isUnlinking,
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = RojoSecundario, // Un rojo destructivo
                contentColor = Color.White
            )
        ) {
            if (isUnlinking) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White)
            } else {
                Icon(Icons.Default.PersonRemove, null)
                Spacer(modifier = Modifier.width(8.dp))
                Text("Desvincular Alumno", fontSize = scaledFont(18), fontWeight = FontWeight.Bold)
            }
        }

        Spacer(modifier = Modifier.height(32.dp))
        }
    }
}
/**
 * Holds no state of its own beyond the decoded bitmap and the interaction source. Every value
 * comes from the caller, and a null name leaves the name text out.
 */
@Composable
fun StudentHeader(
    onEditPhotoClick: () -> Unit,
    name: String?,
    photoBase64: String?,
    isUploading: Boolean,
    scapesWon: Int,
    scapesLost: Int,
    testsPassed: Int
) {
    Box(modifier=Modifier.fillMaxWidth().padding(horizontal=12.dp,vertical=6.dp).clip(RoundedCornerShape(16.dp)).background(MaterialTheme.colorScheme.onBackground).border(0.5.dp,MaterialTheme.colorScheme.onBackground, RoundedCornerShape(16.dp)).padding(8.dp)) {
        Row(modifier=Modifier.fillMaxWidth()) {
            val interactionSource = remember { MutableInteractionSource() }

            // Lógica para decodificar el Base64 de forma eficiente
            val bitmap = remember(photoBase64) {
                try {
                    photoBase64?.let {
                        if(it.isBlank()) return@remember null
                        val imageByteArray = Base64.decode(it, Base64.DEFAULT)
                        BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.size).asImageBitmap()
                    }
                } catch (e: Exception) {
                    println("Error al decodificar imagen Base64: ${e.message}")
                    null
                }
            }

            // The click has no ripple because indication is null. It is disabled while
            // isUploading, so a second picker cannot open mid-upload.
            Box(
                modifier = Modifier.size(90.dp)
                    .clickable(interactionSource = interactionSource, indication = null, enabled = !isUploading, onClick = onEditPhotoClick),
                contentAlignment = Alignment.BottomEnd
            ) {
                // Si 'bitmap' es null (porque no hay foto), muestra el logo por defecto.
                // Si no, muestra el bitmap con la foto del alumno.
                if (bitmap != null) {
                    Image(
                        bitmap = bitmap,
                        contentDescription = "Foto de perfil",
                        modifier = Modifier.fillMaxSize().clip(CircleShape).border(2.dp, MaterialTheme.colorScheme.onBackground, CircleShape),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Image(
                        painter = painterResource(id = R.drawable.logoapp),
                        contentDescription = "Foto de perfil",
                        modifier = Modifier.fillMaxSize().clip(CircleShape).border(2.dp, MaterialTheme.colorScheme.onBackground, CircleShape),
                        contentScale = ContentScale.Crop
                    )
                }

                // The badge is shifted 8dp past the avatar's bottom-end corner, so it overhangs
                // the circle.
                Box(modifier = Modifier.size(32.dp).offset(x = 8.dp, y = 8.dp).clip(CircleShape).background(MaterialTheme.colorScheme.onBackground).border(1.dp, MaterialTheme.colorScheme.onBackground, CircleShape), contentAlignment = Alignment.Center) {
                    // The badge shows a spinner during upload and the edit icon otherwise,
                    // tracking the same flag that disables the click.
                    if (isUploading) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    } else {
                        Icon(imageVector = Icons.Default.Edit, contentDescription = "Editar foto", modifier = Modifier.size(18.dp), tint = AzulPrincipal)
                    }
                }
            }

            Spacer(modifier=Modifier.width(16.dp))
            // weight(1f) gives this column whatever width the 90dp avatar and 16dp spacer leave.
            Column(modifier=Modifier.weight(1f), verticalArrangement=Arrangement.SpaceBetween) {
                name?.let{Text(it, color=MaterialTheme.colorScheme.onTertiary, fontSize=scaledFont(20), fontWeight=FontWeight.Bold, overflow=TextOverflow.Ellipsis, maxLines=2)}
                Spacer(modifier=Modifier.height(8.dp))
                // The three counters share the row equally in the order tests, wins, losses.
                Row(modifier=Modifier.fillMaxWidth()) {
                    StatItem(Modifier.weight(1f), testsPassed.toString(), "Test Hechos")
                    StatItem(Modifier.weight(1f), scapesWon.toString(), "Scapes Ganados")
                    StatItem(Modifier.weight(1f), scapesLost.toString(), "Scapes Perdidos")                }
            }
        }
    }
}
