/*
 * Dialog for changing the account password, with three masked single-line fields held in local
 * remembered state, a message line and confirm and cancel buttons. Validation runs only when
 * confirm is pressed, and onConfirm is called only when every check passes. A local warning takes
 * priority over the error passed in from outside. While isLoading is true the confirm button is
 * disabled and shows a small spinner instead of its label, so taps are ignored until loading ends.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Pide la contraseña actual y la nueva dos veces. onConfirm recibe (actual, nueva); el error que
 * llega del view model ("ERROR: ...") se muestra sin el prefijo.
 */
@Composable
fun ChangePasswordDialog(
    onDismiss: () -> Unit,
    onConfirm: (String, String) -> Unit,
    isLoading: Boolean,
    error: String?
) {
    // The typed values live only while the dialog is in composition, so removing the dialog
    // discards them.
    var actual by remember { mutableStateOf("") }
    var nueva by remember { mutableStateOf("") }
    var repetida by remember { mutableStateOf("") }
    // Holds the local validation message. A confirm that passes every check resets it to null,
    // which lets the external error show again.
    var aviso by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Cambiar contraseña") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(actual, { actual = it }, label = { Text("Contraseña actual") },
                    singleLine = true, visualTransformation = PasswordVisualTransformation())
                OutlinedTextField(nueva, { nueva = it }, label = { Text("Nueva contraseña") },
                    singleLine = true, visualTransformation = PasswordVisualTransformation())
                OutlinedTextField(repetida, { repetida = it }, label = { Text("Repite la nueva contraseña") },
                    singleLine = true, visualTransformation = PasswordVisualTransformation())
                (aviso ?: error?.removePrefix("ERROR: "))?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !isLoading,
                onClick = {
                    aviso = when {
                        // Checks run in order and the first failure wins. For example, current
                        // "abc", new "12345" and repeat "12346" report the mismatch rather than
                        // the length. A blank repeat needs no check of its own, because against a
                        // non-blank new password it already fails the match.
                        actual.isBlank() || nueva.isBlank() -> "Rellena todos los campos"
                        nueva != repetida -> "Las contraseñas nuevas no coinciden"
                        // Length counts UTF-16 chars of the new password, so "abc12" (5) is
                        // rejected and "abc123" (6) passes.
                        nueva.length < 6 -> "La nueva contraseña debe tener al menos 6 caracteres"
                        else -> null
                    }
                    if (aviso == null) onConfirm(actual, nueva)
                }
            ) {
                if (isLoading) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text("Cambiar")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } }
    )
}
