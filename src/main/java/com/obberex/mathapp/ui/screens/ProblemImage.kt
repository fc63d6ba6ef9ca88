/*
 * Shows one challenge's problem and collects a photo of the user's solution for upload. On entry
 * it asks SolveChallengeViewModel to load the problem for challengeId. It then renders the title,
 * the statement and an optional problem image from the view model's uiState, which arrives as a
 * Base64 string. Remembered local state holds the picked gallery Uri and whether the fullscreen
 * viewer is open. Submitting hands the Uri and a ContentResolver to the view model. Effects keyed
 * on the success flag and the error value then show a toast, and either leave the screen or call
 * resetState.
 */
package com.obberex.mathapp.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import coil.compose.rememberAsyncImagePainter
import com.obberex.mathapp.ui.viewmodel.SolveChallengeViewModel
import com.obberex.mathapp.utils.MathText
import com.obberex.mathapp.utils.scaledFont

@Composable
fun ProblemImage(
    navController: NavController,
    challengeId: String,
    viewModel: SolveChallengeViewModel = viewModel()
) {
    // 1. CARGAR DATOS AL ENTRAR
    LaunchedEffect(challengeId) {
        // Keyed on challengeId, so the load runs once when the screen enters and again only if the
        // id changes, not on every recomposition.
        viewModel.loadProblemData(challengeId)
    }

    // 2. OBSERVAR ESTADO
    val uiState by viewModel.uiState.collectAsState()

    // Estados locales solo para UI efímera
    var selectedImageUri by remember { mutableStateOf<Uri?>(null) }
    // The dialog flag and the bitmap are kept apart, and the dialog needs both to be set. Closing
    // clears only the flag, so the last bitmap stays until the next tap replaces it.
    var showImageDialog by remember { mutableStateOf(false) }
    var imageBitmapForDialog by remember { mutableStateOf<Bitmap?>(null) }

    // GetContent gives null when the picker is cancelled. Because the picker is launched only
    // while no image is selected, a cancel leaves the box in its empty state.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        selectedImageUri = uri
    }

    val isDarkTheme = isSystemInDarkTheme()
    val context = LocalContext.current

    // 3. ESCUCHAR ÉXITO Y ERROR (Navegación/Toast)
    LaunchedEffect(uiState.uploadSuccess) {
        // The effect restarts only when uploadSuccess changes value. On true, it shows the toast,
        // pops this screen off the back stack and then calls resetState, in that order.
        if (uiState.uploadSuccess) {
            Toast.makeText(context, "¡Solución enviada!", Toast.LENGTH_SHORT).show()
            navController.popBackStack()
            viewModel.resetState()
        }
    }

    // Keyed on the error value itself, so an identical message arriving again without a change in
    // between would not show a second toast.
    LaunchedEffect(uiState.error) {
        if (uiState.error != null) {
            Toast.makeText(context, uiState.error, Toast.LENGTH_LONG).show()
            viewModel.resetState()
        }
    }

    Scaffold(
        topBar = {},
        bottomBar = {
            Surface(color = MaterialTheme.colorScheme.surface, shadowElevation = 8.dp) {
                // The lambda does nothing when no Uri is set, though the enabled check below
                // already keeps the button inactive in that case.
                Button(
                    onClick = {
                        selectedImageUri?.let { uri ->
                            viewModel.submitSolution(challengeId, uri, context.contentResolver)
                        }
                    },
                    modifier = Modifier.fillMaxWidth().padding(16.dp).height(50.dp),
                    // Habilitado solo si hay imagen Y no está cargando
                    enabled = selectedImageUri != null && !uiState.isLoading
                ) {
                    // The spinner needs an image to be picked as well as isLoading. During the
                    // initial problem load no image is selected, so the button stays disabled and
                    // shows its normal label.
                    if (uiState.isLoading && selectedImageUri != null) {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White)
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("Enviando...")
                    } else {
                        Text("Enviar Solución", fontSize = scaledFont(16))
                    }
                }
            }
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(horizontal = 24.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Spacer(modifier = Modifier.height(20.dp))

            // --- ENUNCIADO DESDE EL VIEWMODEL ---
            if (uiState.problemTitle.isNotEmpty()) {
                Text(
                    text = uiState.problemTitle,
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = scaledFont(22),
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.height(16.dp))
            }

            // When the statement is empty, the placeholder appears only if loading is in progress
            // and no title has arrived yet. Otherwise the area stays blank.
            if (uiState.problemEnunciado.isNotEmpty()) {
                MathText(
                    text = uiState.problemEnunciado,
                    modifier = Modifier.padding(bottom = 16.dp).fillMaxWidth(),
                    color = if (isDarkTheme) Color.White else Color.Black,
                    fontSize = scaledFont(18),
                    textAlign = TextAlign.Center,
                    lineHeight = 24.sp
                )
            } else if (uiState.isLoading && uiState.problemTitle.isEmpty()) {
                Text("Cargando enunciado...", color = Color.Gray)
            }

            // --- IMAGEN DEL PROBLEMA ---
            val base64String = uiState.problemImageUrl
            // problemImageUrl holds Base64-encoded image data rather than a link. A null or blank
            // value skips decoding and shows no image.
            if (!base64String.isNullOrBlank()) {
                // Decodificación del Base64, recordada mientras la cadena no cambie
                val bitmap = remember(base64String) {
                    try {
                        val imageBytes = Base64.decode(uiState.problemImageUrl, Base64.DEFAULT)
                        // BitmapFactory.decodeByteArray returns null when the bytes are not a
                        // supported image format, so the result can be null even without an
                        // exception.
                        BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                    } catch (e: Exception) { e.printStackTrace(); null }
                }
                // A failed decode drops both the image and its trailing spacer, and the layout
                // continues straight to the divider.
                if (bitmap != null) {
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = "Imagen Descriptiva",
                        modifier = Modifier.fillMaxWidth().height(200.dp).clip(RoundedCornerShape(12.dp))
                            .clickable { imageBitmapForDialog = bitmap; showImageDialog = true },
                        contentScale = ContentScale.Fit
                    )
                    Spacer(modifier = Modifier.height(24.dp))
                }
            }

            Divider(modifier = Modifier.padding(vertical = 20.dp))

            // --- SECCIÓN DE RESPUESTA ---
            Text(
                text = "Tu Solución (Foto):",
                modifier = Modifier.padding(bottom = 12.dp).align(Alignment.Start),
                color = if (isDarkTheme) Color.LightGray else Color.DarkGray,
                fontSize = scaledFont(16),
                fontWeight = FontWeight.SemiBold
            )

            // The box background follows the system dark-theme setting, the same setting that
            // colours the texts in this column.
            val boxBackground = if (isDarkTheme) Color.DarkGray else Color(0xFFE0E0E0)

            // The background is drawn with the same rounded shape that is later used for the clip,
            // so corners match both before and after an image fills the box.
            Box(
                modifier = Modifier.fillMaxWidth().height(220.dp)
                    .background(boxBackground, RoundedCornerShape(12.dp))
                    .clip(RoundedCornerShape(12.dp))
                    .clickable {
                        // Solo permitimos abrir la galería si NO se ha seleccionado ninguna imagen todavía.
                        // Si ya hay una, bloqueamos el clic para evitar confusiones.
                        if (selectedImageUri == null) {
                            launcher.launch("image/*")
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                // The picked content Uri is loaded asynchronously by Coil's painter. Crop fills
                // the 220dp box and may cut off the edges of the photo.
                if (selectedImageUri != null) {
                    // 1. Mostrar la imagen seleccionada
                    Image(
                        painter = rememberAsyncImagePainter(selectedImageUri),
                        contentDescription = "Mi solución",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )

                    // 2. Mostrar la "X" para borrar
                    // Importante: Solo mostramos la X si NO estamos cargando (para que no se borre accidentalmente mientras sube)
                    if (!uiState.isLoading) {
                        // Clearing the Uri returns the box to the empty prompt and disables the
                        // submit button. Because of this, the button is hidden while isLoading is
                        // true, so the Uri cannot be cleared during that time.
                        IconButton(
                            onClick = { selectedImageUri = null }, // ¡AQUÍ ES DONDE SE BORRA!
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(8.dp)
                                .background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(50))
                        ) {
                            Icon(
                                Icons.Default.Close,
                                contentDescription = "Borrar imagen",
                                tint = Color.White
                            )
                        }
                    }
                } else {
                    // 3. Estado vacío (Invitación a seleccionar)
                    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                        // The empty state makes the whole box clickable. The icon and text only
                        // prompt the user and have no handlers of their own.
                        Icon(
                            Icons.Default.Add,
                            contentDescription = "Añadir",
                            modifier = Modifier.size(48.dp),
                            tint = if (isDarkTheme) Color.White else Color.Gray
                        )
                        Text(
                            "Tocar para seleccionar",
                            color = if (isDarkTheme) Color.White else Color.Gray,
                            fontSize = 12.sp
                        )
                    }
                }
            }


            // The bottom spacer keeps the box from sitting flush against the Scaffold's bottom bar
            // when the content is scrolled to its end.
            Spacer(modifier = Modifier.height(20.dp))
        }
    }

    // The dialog is placed outside the Scaffold so it overlays the whole screen. The non-null
    // check in the same condition is what the !! below relies on.
    if (showImageDialog && imageBitmapForDialog != null) {
        FullscreenImageDialog(imageBitmap = imageBitmapForDialog!!.asImageBitmap(), { showImageDialog = false })
    }
}
