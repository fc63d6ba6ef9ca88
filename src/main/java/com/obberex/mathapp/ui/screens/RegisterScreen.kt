/*
 * Runs a four-step sign-up form in Jetpack Compose: email, full name, password with confirmation,
 * then role with an optional teacher code. All typed input lives in remembered state inside the
 * composable, and a step counter chooses which form is shown. Each step's button checks that
 * step's input before moving on. Only the last step calls registerUser on the view model. The
 * screen then follows registerState: a spinner shows while it is Loading, and a LaunchedEffect
 * turns Success or Error into a toast, navigation and a reset request.
 */
package com.obberex.mathapp.ui.screens

import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.obberex.mathapp.R
import com.obberex.mathapp.navigation.Screens
import com.obberex.mathapp.ui.components.EmailInputWithSelector
import com.obberex.mathapp.ui.components.VALID_DOMAINS
import com.obberex.mathapp.ui.theme.RojoSecundario
import com.obberex.mathapp.ui.viewmodel.RegisterState
import com.obberex.mathapp.ui.viewmodel.RegisterViewModel

@Composable
fun RegisterScreen(
    navController: NavHostController,
    model: RegisterViewModel = viewModel()
) {
    // Collecting the view model's state flow here makes the screen recompose whenever the model
    // emits a new state, which drives the spinner, the Register button's enabled flag and the
    // LaunchedEffect below.
    val registerState = model.registerState.collectAsState()
    val context = LocalContext.current

    // Estados de entrada de usuario
    val username = remember { mutableStateOf("") }
    // The domain selector starts on the first allowed domain, so VALID_DOMAINS must not be empty
    // or this index throws when the screen first composes.
    val domain = remember { mutableStateOf(VALID_DOMAINS[0]) }
    val name = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    // The step counter runs from 1 to 4. It rises only through the step buttons and falls only
    // through the back arrow, which appears only when the step is above 1, so it never goes below
    // 1. Going back keeps every value already typed because all fields are remembered here.
    val step = remember { mutableStateOf(1) }
    val role = remember { mutableStateOf("Estudiante") }
    val expanded = remember { mutableStateOf(false) }
    // Switching back to Estudiante does not clear this value, and it is still passed as invitationCode.
    val teacherCode = remember { mutableStateOf("") }

    val configuration = LocalConfiguration.current
    // Screen height in dp is read once per composition and only used to size the decorative waves.
    val screenHeight = configuration.screenHeightDp.dp
    // The dark-theme flag picks hard-coded colors for the back-to-login button, the back arrow
    // tint and the checkbox label, which do not come from the Material color scheme.
    val isDark = isSystemInDarkTheme()

    // Color sólido personalizado para el botón de volver al login
    val solidContainerColor =
        if (isDark) Color(0xFF1A1A1A) else Color(0xFFE0E0E0)

    // El correo completo debe terminar en uno de los dominios permitidos
    val domainPattern = remember { VALID_DOMAINS.joinToString("|") { Regex.escape(it) } }
    // The pattern is anchored at both ends, so the whole username-plus-domain string must match.
    // The local part allows letters, digits and . _ % + -, and the ending must be one of the
    // escaped allowed domains. For example, "ana.g_1" passes with any listed domain, while "ana g"
    // fails on the space. The regex is built once because remember has no keys.
    val emailRegex = remember { Regex("^[A-Za-z0-9._%+-]+($domainPattern)$") }

    // One flag controls the visibility of both password fields, since both read the same
    // transformation below.
    val passwordVisible = remember { mutableStateOf(false) }

    // The focus manager is used by the background tap handler to drop focus from the active text
    // field.
    val focusManager = LocalFocusManager.current

    // Cuando cambia el estado, manejamos navegación y Toast, solo una vez por estado
    LaunchedEffect(registerState.value) {
        // Binding the state to current lets the Error branch read its message through a smart
        // cast.
        when (val current = registerState.value) {
            is RegisterState.Success -> {
                // Success shows a confirmation toast before leaving the screen. The toast uses the
                // context captured at composition, so it still shows during navigation.
                Toast.makeText(
                    context,
                    "Usuario registrado correctamente.",
                    Toast.LENGTH_SHORT
                ).show()

                // Navegar al inicio y resetear el estado solo una vez
                navController.navigate(Screens.MainContent.screen) {
                    // When LoginScreen is on the back stack, it and every destination above it are
                    // removed, including this screen when it was opened from login. Pressing back
                    // from the main content then cannot return to sign-up.
                    popUpTo(Screens.LoginScreen.screen) { inclusive = true }
                }
                // The model is asked to reset only after the toast and navigation have run, so
                // each outcome is handled once per state change.
                model.resetState()
            }
            is RegisterState.Error -> {
                // Errors stay on the current step with all typed values kept, so the user can fix
                // the input and press Register again.
                Toast.makeText(
                    context,
                    "Error: ${current.message}",
                    Toast.LENGTH_SHORT
                ).show()

                // Resetear solo una vez después de mostrar el Toast
                model.resetState()
            }
            else -> Unit // Resto de estados: no hacemos nada
        }
    }

    // Contenedor principal
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .pointerInput(Unit) {
                // Tapping anywhere outside a field clears focus, which also hides the soft
                // keyboard. The Unit key means the gesture detector is installed once and never
                // restarted.
                detectTapGestures(onTap = { focusManager.clearFocus() })
            },
        contentAlignment = Alignment.Center
    ) {
        // Fondos ondulados
        val waveHeight = screenHeight * 0.11f
        // The top and bottom bands are each 11% of the screen height. On an 800 dp tall screen
        // that is 88 dp each, and the form in the center is unaffected by them.
        StaticWaves(
            modifier = Modifier
                .fillMaxWidth()
                .height(waveHeight)
                .align(Alignment.TopCenter),
            colors = listOf(Color(0xFFFF6F61), RojoSecundario),
            reverse = false,
            durationMillis = 5000,
            phase = 1.0f
        )
        // The bottom band uses the opposite direction flag and a different phase and duration from
        // the top band.
        StaticWaves(
            modifier = Modifier
                .fillMaxWidth()
                .height(waveHeight)
                .align(Alignment.BottomCenter),
            colors = listOf(Color(0xFF2196F3), Color(0xFF0D47A1)),
            reverse = true,
            durationMillis = 3500,
            phase = 2.0f
        )

        // Botón atrás
        if (step.value > 1) {
            // The back arrow only moves one step back. It does not undo anything or leave the
            // screen; leaving is done by the back-to-login button below.
            IconButton(
                onClick = { step.value -= 1 },
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(start = 16.dp, top = 40.dp)
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
                    contentDescription = "Volver",
                    tint = if (isDark) Color.White else Color(0xFF122B79)
                )
            }
        }

        // Formulario centrado
        Column(
            modifier = Modifier
                .fillMaxWidth(0.95f)
                .padding(horizontal = 16.dp)
                .imePadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The logo is a fixed 180 dp square, so together with the title it takes a constant
            // amount of space above the form on every step.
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
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge
            )

            Spacer(modifier = Modifier.height(30.dp))

            // The heading follows the step counter. Any value other than 1, 2 or 3 shows the role
            // heading, which in practice is step 4.
            Text(
                text = when (step.value) {
                    1 -> "Introduce tu Correo"
                    2 -> "Tu Nombre y Apellidos"
                    3 -> "Crea tu Contraseña"
                    else -> "Selecciona tu Rol"
                },
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 26.sp,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium
            )

            Spacer(modifier = Modifier.height(20.dp))

            // Only the form for the current step is composed. Fields from the other steps leave
            // the UI, but their values survive in the remembered state above.
            when (step.value) {
                1 -> {
                    Text(
                        text = "Introduce tu email",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    // The username and the domain are edited separately and joined only when they
                    // are checked or submitted.
                    EmailInputWithSelector(username.value, { username.value = it }, domain.value, { domain.value = it })
                    Spacer(modifier = Modifier.height(20.dp))
                    // The regex is checked first. The blank-username message only appears when the
                    // regex has already failed, so a non-blank but invalid username, such as one
                    // with spaces or accents, gets the format message instead.
                    Button(
                        onClick = {
                            if (emailRegex.matches("${username.value}${domain.value}".trim())) {
                                step.value = 2
                            } else if (username.value.isBlank()) {
                                Toast.makeText(
                                    context,
                                    "Escribe tu nombre de usuario",
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else {
                                Toast.makeText(
                                    context,
                                    "El formato del usuario no es válido (evita espacios o caracteres raros)",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }

                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Siguiente")
                    }
                }

                2 -> {
                    // The name is stored exactly as typed, including leading and trailing spaces,
                    // and is sent that way as fullName.
                    OutlinedTextField(
                        value = name.value,
                        onValueChange = { name.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Nombre y apellidos") }
                    )
                    Spacer(modifier = Modifier.height(20.dp))

                    // A blank name leaves the step unchanged, and no message is shown.
                    Button(
                        onClick = {
                            if (name.value.isNotBlank()) {
                                step.value = 3
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Siguiente")
                    }
                }

                3 -> {
                    // The transformation is chosen on each recomposition, so ticking the checkbox
                    // switches both fields between masked and plain text at once.
                    val visualTransformation =
                        if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation()

                    // Every edit is trimmed and stripped of line breaks. A space typed at the end
                    // is dropped straight away, so a space can only end up inside the password if
                    // it is typed between characters already there. For example, "  abc\n" becomes
                    // "abc".
                    OutlinedTextField(
                        value = password.value,
                        onValueChange = { password.value = it.trim().replace("\n", "").replace("\r", "") },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Contraseña") },
                        visualTransformation = visualTransformation
                    )

                    Spacer(modifier = Modifier.height(12.dp))

                    // The confirmation field is cleaned in the same way, so both values can be
                    // compared directly.
                    OutlinedTextField(
                        value = confirmPassword.value,
                        onValueChange = { confirmPassword.value = it.trim().replace("\n", "").replace("\r", "") },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Confirmar contraseña") },
                        visualTransformation = visualTransformation
                    )

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Checkbox(
                            checked = passwordVisible.value,
                            onCheckedChange = { passwordVisible.value = it }
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            "Mostrar contraseñas",
                            color = if (isDark) Color.White else Color.Black
                        )
                    }

                    Spacer(modifier = Modifier.height(20.dp))

                    // Moving on needs an exact, case-sensitive match and a non-blank password. A
                    // mismatch leaves the step unchanged without a message.
                    Button(
                        onClick = {
                            if (password.value == confirmPassword.value && password.value.isNotBlank()) {
                                step.value = 4
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Siguiente")
                    }
                }

                4 -> {
                    Box(modifier = Modifier.fillMaxWidth()) {
                        // The role field is read-only and ignores edits. Its value changes only
                        // through the dropdown items, which open from the trailing arrow icon.
                        OutlinedTextField(
                            value = role.value,
                            onValueChange = {},
                            readOnly = true,
                            label = { Text("Rol") },
                            trailingIcon = {
                                Icon(
                                    imageVector = Icons.Outlined.KeyboardArrowDown,
                                    contentDescription = "Seleccionar rol",
                                    modifier = Modifier.clickable { expanded.value = !expanded.value }
                                )
                            },
                            modifier = Modifier.fillMaxWidth()
                        )

                        // The menu sits in the same Box as the field, so it opens anchored to the
                        // field. Dismissing it outside an item leaves the role as it was.
                        DropdownMenu(
                            expanded = expanded.value,
                            onDismissRequest = { expanded.value = false },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            DropdownMenuItem(
                                text = { Text("Estudiante") },
                                onClick = {
                                    role.value = "Estudiante"
                                    expanded.value = false
                                }
                            )
                            DropdownMenuItem(
                                text = { Text("Profesor") },
                                onClick = {
                                    role.value = "Profesor"
                                    expanded.value = false
                                }
                            )
                        }
                    }

                    Spacer(modifier = Modifier.height(20.dp))

                    // The teacher-code field is shown only for the Profesor role. Its input is
                    // uppercased on every edit, and the keyboard is also asked for capital
                    // letters.
                    if (role.value == "Profesor") {
                        OutlinedTextField(
                            value = teacherCode.value,
                            onValueChange = { teacherCode.value = it.uppercase() },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Código de profesor") },
                            placeholder = { Text("Introduce el código") },
                            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                            singleLine = true
                        )
                        Spacer(modifier = Modifier.height(20.dp))
                    }

                    // Estudiante is always valid. Profesor is valid only with a non-blank code,
                    // and the code itself is not checked here.
                    val isValidRole =
                        role.value == "Estudiante" || (role.value == "Profesor" && teacherCode.value.isNotBlank())
                    // The button is also disabled while a request is Loading, which stops a second
                    // submission before the first one finishes.
                    val enabled = isValidRole && registerState.value !is RegisterState.Loading

                    Button(
                        onClick = {
                            if (isValidRole) {
                                // The email is built and trimmed the same way as in the step 1
                                // check, so the address sent is the one that was checked. The
                                // password is sent as cleaned by its field.
                                model.registerUser(
                                    email = "${username.value}${domain.value}".trim(),
                                    pass = password.value,
                                    fullName = name.value,
                                    role = role.value,
                                    invitationCode = teacherCode.value
                                )
                            }
                        },
                        enabled = enabled,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Registrarse")
                    }
                }
            }

            Spacer(modifier = Modifier.height(10.dp))

            // Botón para volver al login
            Button(
                onClick = {
                    navController.navigate(Screens.LoginScreen.screen) {
                        // This button is available on every step and leaves the sign-up form
                        // without clearing what has been typed. launchSingleTop only stops a
                        // duplicate when LoginScreen is already the top destination.
                        launchSingleTop = true
                    }
                },
                modifier = Modifier
                    .fillMaxWidth(0.6f)
                    .height(45.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = solidContainerColor
                ),
                shape = MaterialTheme.shapes.medium
            ) {
                Text("Volver al inicio de sesión")
            }
        }

        // Indicador de carga
        if (registerState.value is RegisterState.Loading) {
            // The spinner is the last child of the Box, so it draws on top of the form, centered,
            // for as long as the state stays Loading.
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
        }
    }
}
