/*
 * Email entry split in two: a text field for the part before the "@" and a drop-down button for
 * the domain, chosen from VALID_DOMAINS. The caller owns both values and receives every change
 * through the two callbacks, so it has to join the prefix and the domain itself. The only state
 * kept here is whether the menu is open.
 */
package com.obberex.mathapp.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.unit.dp

// Dominios de correo admitidos; cada uno lleva su "@", el usuario se escribe delante
val VALID_DOMAINS = listOf("@gmail.com", "@hotmail.com", "@outlook.com", "@yahoo.es", "@icloud.com")

// Campo de correo: el usuario escribe la parte anterior a la "@" y elige el dominio de la lista
@Composable
fun EmailInputWithSelector(
    emailPrefix: String,
    onEmailPrefixChange: (String) -> Unit,
    selectedDomain: String,
    onDomainChange: (String) -> Unit
) {
    // Whether the domain menu is open. It is kept local, so it resets when this composable leaves
    // the composition.
    var expanded by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Each keystroke goes unchanged to onEmailPrefixChange. Nothing here strips an "@" or
        // spaces, so any filtering is up to the caller.
        OutlinedTextField(
            value = emailPrefix,
            onValueChange = onEmailPrefixChange,
            label = { Text("Correo electrónico") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.weight(1f)
        )
        Spacer(Modifier.width(8.dp))
        // The Box anchors the DropdownMenu to the button, so the menu opens under it.
        Box {
            OutlinedButton(onClick = { expanded = true }) {
                // The label shows selectedDomain exactly as the caller passes it, even if it is
                // not one of VALID_DOMAINS.
                Text(selectedDomain)
                Icon(Icons.Outlined.KeyboardArrowDown, contentDescription = "Elegir dominio")
            }
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                // Picking a domain reports it first and then closes the menu. Tapping outside only
                // closes the menu and leaves the domain unchanged.
                VALID_DOMAINS.forEach { domain ->
                    DropdownMenuItem(
                        text = { Text(domain) },
                        onClick = {
                            onDomainChange(domain)
                            expanded = false
                        }
                    )
                }
            }
        }
    }
}
