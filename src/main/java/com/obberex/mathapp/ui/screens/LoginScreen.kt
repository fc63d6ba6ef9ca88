/*
 * Shows the login form and turns the view model's login result into toasts and navigation. The
 * email prefix, chosen domain, password and password-visibility flag live in local Compose state.
 * Pressing the button joins prefix and domain and passes them, with the password, to the view
 * model's login. The view model's loginState flow is collected, and a LaunchedEffect keyed on it
 * reacts to Success or Error and then asks the view model to reset. While the state is Loading, a
 * spinner is drawn over the form; two wave bands sized from the screen height frame it at top and
 * bottom.
 */
package com.obberex.mathapp.ui.screens

import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.obberex.mathapp.R
import com.obberex.mathapp.navigation.Screens
import com.obberex.mathapp.ui.components.EmailInputWithSelector
import com.obberex.mathapp.ui.components.VALID_DOMAINS
import com.obberex.mathapp.ui.components.WavyBackground
import com.obberex.mathapp.ui.theme.RojoSecundario
import com.obberex.mathapp.ui.viewmodel.LoginState
import com.obberex.mathapp.ui.viewmodel.LoginViewModel

// Fondo de onda estática
@Composable
fun StaticWaves(
    modifier: Modifier,
    colors: List<Color>,
    reverse: Boolean,
    durationMillis: Int,
    phase: Float
) {
    // Holds no state of its own: every argument goes straight to WavyBackground, with reverse
    // passed as flipped.
    WavyBackground(
        modifier = modifier,
        colors = colors,
        flipped = reverse,
        durationMillis = durationMillis,
        phase = phase
    )
}

// La función principal de la pantalla
@Composable
fun LoginScreen(
    navController: NavHostController, // Controlador para la navegación
    model: LoginViewModel = viewModel() // Instancia del ViewModel
) {
    // remember keeps these values across recompositions, but not if the composition itself is
    // recreated, such as when the activity is recreated.
    var emailPrefix by remember { mutableStateOf("") }
    // Starts on the first entry of VALID_DOMAINS, so that list must not be empty when this screen
    // is first composed.
    var selectedDomain by remember { mutableStateOf(VALID_DOMAINS[0]) }
    var password by remember { mutableStateOf("") }

    // Estado para controlar la visibilidad de la contraseña
    var passwordVisible by remember { mutableStateOf(false) }

    // Each new value from the flow triggers a recomposition here and restarts the LaunchedEffect
    // below, because that effect is keyed on this state.
    val loginState by model.loginState.collectAsState()
    // The height is in dp and is used to size both wave bands at 11 percent of it; for example, an
    // 800 dp screen gives 88 dp bands.
    val screenHeight = LocalConfiguration.current.screenHeightDp.toFloat()
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current

    // Determinar el color del botón de registro según el tema
    val isDarkTheme = isSystemInDarkTheme()
    // Only the background of the "Crear cuenta" button depends on the theme; its text uses
    // onSurface from the colour scheme.
    val buttonBackground = if (isDarkTheme) {
        Color(0xFF1A1A1A) // Oscuro
    } else {
        Color(0xFFE0E0E0) // Claro
    }

    // Manejo del estado de login
    LaunchedEffect(loginState) {
        // Binding the value to a local val allows the smart cast to Success or Error, which a
        // delegated property like loginState does not allow.
        when (val currentState = loginState) {
            is LoginState.Success -> {
                // The toast is built from the fullName carried by the Success value.
                Toast.makeText(context, "Bienvenido de nuevo ${currentState.fullName}", Toast.LENGTH_SHORT).show()
                focusManager.clearFocus()
                // With popUpTo inclusive, LoginScreen itself is removed from the back stack, so
                // pressing back from the main content does not return to this form.
                navController.navigate(Screens.MainContent.screen) {
                    popUpTo(Screens.LoginScreen.screen) { inclusive = true }
                }
                // The reset comes after the toast and navigation, so the result is fully acted on
                // before the state that started this effect changes.
                model.resetState()
            }
            is LoginState.Error -> {
                Toast.makeText(context, currentState.message, Toast.LENGTH_SHORT).show()
                focusManager.clearFocus()
                // Unlike Success, an Error keeps the user on this screen with the entered fields
                // intact; only focus is cleared.
                model.resetState()
            }
            else -> Unit
        }
    }

    // navigationBarsPadding keeps content above the system navigation bar, and the Scaffold's
    // innerPadding is applied to the Box below.
    Scaffold(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding()
    ) { innerPadding ->

        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(MaterialTheme.colorScheme.background)
                .pointerInput(Unit) {
                    // Limpiar el foco al tocar cualquier parte de la pantalla
                    detectTapGestures(onTap = {
                        focusManager.clearFocus()
                    })
                },
            contentAlignment = Alignment.Center
        ) {

            // Each band gets a fixed key, so each keeps its own composition identity.
            key("top_waves") {
                // The top band uses phase 1 and 5000 ms, unflipped. The bottom band differs in
                // colours and is flipped, with 3500 ms and phase 2, so the two do not match.
                StaticWaves(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height((screenHeight * 0.11f).dp)
                        .align(Alignment.TopCenter),
                    colors = listOf(Color(0xFFFF6F61), RojoSecundario),
                    reverse = false,
                    durationMillis = 5000,
                    phase = 1f
                )
            }

            key("bottom_waves") {
                StaticWaves(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height((screenHeight * 0.11f).dp)
                        .align(Alignment.BottomCenter),
                    colors = listOf(Color(0xFF2196F3), Color(0xFF0D47A1)),
                    reverse = true,
                    durationMillis = 3500,
                    phase = 2f
                )
            }

            // The form takes 95 percent of the width minus 16 dp on each side. imePadding lifts it
            // above the on-screen keyboard when that keyboard is open.
            Column(
                modifier = Modifier
                    .fillMaxWidth(0.95f)
                    .padding(horizontal = 16.dp)
                    .imePadding(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Logo y Título
                Image(
                    painter = painterResource(id = R.drawable.logoapp),
                    contentDescription = "Logo de MathApp",
                    modifier = Modifier
                        .size(180.dp)
                        .padding(bottom = 8.dp),
                    contentScale = ContentScale.Fit
                )

                Text(
                    text = "Logaritmus",
                    style = MaterialTheme.typography.titleLarge,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )

                Spacer(Modifier.height(25.dp))

                // Encabezados
                Text(
                    text = "Iniciar Sesión",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.SemiBold
                )

                Spacer(Modifier.height(8.dp))

                Text(
                    text = "Introduce tu correo electrónico y contraseña para iniciar sesión",
                    style = MaterialTheme.typography.labelMedium,
                    color = Color(0xFF6E6E6E),
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center
                )

                Spacer(Modifier.height(24.dp))

                // Input de Email con Selector de Dominio
                EmailInputWithSelector(
                    emailPrefix = emailPrefix,
                    onEmailPrefixChange = { emailPrefix = it },
                    selectedDomain = selectedDomain,
                    onDomainChange = { selectedDomain = it }
                )

                Spacer(Modifier.height(12.dp))

                // Contraseña
                val visualTransformation = if (passwordVisible) {
                    // Masking only changes how the text is drawn; the password state always holds
                    // the plain characters.
                    VisualTransformation.None
                } else {
                    PasswordVisualTransformation()
                }

                // Spaces at either end are removed on every change, so a space typed at the end
                // disappears at once. Line breaks are removed everywhere, so pasting "ab\ncd"
                // leaves "abcd"; spaces in the middle are kept.
                OutlinedTextField(
                    value = password,
                    onValueChange = {
                        // Limpia la contraseña de espacios y caracteres de línea
                        password = it.trim().replace("\n", "").replace("\r", "")
                    },
                    label = {
                        Text("Introduce tu contraseña")
                    },
                    modifier = Modifier.fillMaxWidth(),
                    trailingIcon = {
                        // Alterna la visibilidad de la contraseña
                        IconButton(onClick = { passwordVisible = !passwordVisible }) {
                            // The icon shows the action a tap will take: VisibilityOff while the
                            // text is shown, Visibility while it is masked.
                            Icon(
                                imageVector = if (passwordVisible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                                contentDescription = null
                            )
                        }
                    },
                    visualTransformation = visualTransformation
                )

                Spacer(Modifier.height(20.dp))

                // Botón de Iniciar Sesión
                Button(
                    onClick = {
                        if (emailPrefix.isNotEmpty() && password.isNotEmpty()) {
                            // Limpiar foco y llamar al ViewModel con email/password
                            focusManager.clearFocus()
                            // The email is the prefix followed by the selected domain, trimmed as
                            // a whole. The check above only tests isNotEmpty, so a prefix of only
                            // spaces passes it and is trimmed away here.
                            model.login(
                                email = (emailPrefix + selectedDomain).trim(),
                                pass = password
                            )
                        } else {
                            // This toast appears if either the prefix or the password is empty,
                            // and login is not called.
                            Toast.makeText(context, "Debes rellenar todos los campos", Toast.LENGTH_SHORT).show()
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Iniciar sesión")
                }

                Spacer(Modifier.height(10.dp))

                // Botón de Crear Cuenta
                Button(
                    onClick = {
                        focusManager.clearFocus()
                        navController.navigate(Screens.RegisterScreen.screen) {
                            // launchSingleTop stops a second RegisterScreen from being pushed when
                            // it is already at the top, such as after a quick double tap.
                            launchSingleTop = true
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth(0.6f)
                        .height(45.dp),
                    shape = MaterialTheme.shapes.medium,
                    colors = ButtonDefaults.buttonColors(containerColor = buttonBackground),
                ) {
                    // At 60 percent width, a label that does not fit is cut to one line with an
                    // ellipsis instead of wrapping inside the 45 dp height.
                    Text(
                        "Crear cuenta",
                        color = MaterialTheme.colorScheme.onSurface,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }

            // Indicador de carga
            if (loginState is LoginState.Loading) {
                // Placed after the Column in the same Box, so it is drawn over the form, centred;
                // it disappears once loginState leaves Loading.
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center)
                )
            }
        }
    }
}
