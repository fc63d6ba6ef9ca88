/*
 * Shows the teacher messages held by ProfileViewModel as a list of cards, or a status view while
 * loading or when the list is empty. Each card's button only calls markNotificationAsRead with the
 * message id, and the card goes away when the notifications flow emits a list without it.
 * viewModel() supplies the instance from the current ViewModelStoreOwner unless one is passed in.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.obberex.mathapp.ui.viewmodel.ProfileViewModel
import com.obberex.mathapp.utils.scaledFont

/**
 * Mensajes que los profesores han enviado al alumno, del más reciente al más antiguo. Al marcar
 * uno como leído desaparece de la lista, que se actualiza sola al cambiar en Firestore.
 */
@Composable
fun NotificationScreen(navController: NavController, viewModel: ProfileViewModel = viewModel()) {
    // Both flows are collected as Compose state, so each new emission recomposes the screen.
    val mensajes by viewModel.notifications.collectAsState()
    val isLoading by viewModel.isLoadingNotifications.collectAsState()

    Scaffold(topBar = { BackTopBar("Notificaciones", navController) }) { padding ->
        if (isLoading || mensajes.isEmpty()) {
            // Loading and an empty list both go to ScreenStatus, which receives isLoading and the
            // empty-list message.
            ScreenStatus(padding, isLoading, "No tienes mensajes nuevos de tus profesores.")
            // Leaves the Scaffold content early, so the list below is never composed in these
            // cases.
            return@Scaffold
        }
        LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(16.dp)) {
            // messageId keys each card, so removing one card keeps the others' identity. Ids must
            // be unique, because LazyColumn throws on duplicate keys.
            items(mensajes, key = { it.messageId }) { mensaje ->
                Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    Column(Modifier.padding(16.dp)) {
                        Text(mensaje.title, fontSize = scaledFont(17), fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
                        Text(formatFecha(mensaje.timestamp), fontSize = scaledFont(12), color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Spacer(Modifier.height(8.dp))
                        Text(mensaje.content, fontSize = scaledFont(15))
                        TextButton(
                            onClick = { viewModel.markNotificationAsRead(mensaje.messageId) },
                            modifier = Modifier.align(Alignment.End)
                        ) {
                            // The icon has no description because the text beside it already
                            // labels the button.
                            Icon(Icons.Default.DoneAll, contentDescription = null)
                            Text("Marcar como leído", modifier = Modifier.padding(start = 6.dp))
                        }
                    }
                }
            }
        }
    }
}
