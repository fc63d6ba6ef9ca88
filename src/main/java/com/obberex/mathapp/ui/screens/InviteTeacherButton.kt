package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Genera un código de invitación para dar de alta a otro profesor
@Composable
fun InviteTeacherButton(onInvite: () -> Unit) {
    OutlinedButton(onClick = onInvite, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
        Icon(Icons.Default.PersonAdd, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Invitar a un profesor")
    }
}
