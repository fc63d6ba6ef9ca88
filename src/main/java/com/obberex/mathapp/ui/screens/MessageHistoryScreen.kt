package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.obberex.mathapp.ui.viewmodel.MessageHistoryViewModel

/**
 * Mensajes que ha enviado el profesor, del más reciente al más antiguo, con los nombres de sus
 * destinatarios.
 */
@Composable
fun MessageHistoryScreen(navController: NavController, viewModel: MessageHistoryViewModel = viewModel()) {
    val mensajes by viewModel.messages.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val error by viewModel.errorMessage.collectAsState()
    val nombres = viewModel.studentNamesMap.collectAsState()

    Scaffold(topBar = { BackTopBar("Mensajes enviados", navController) }) { padding ->
        if (isLoading || mensajes.isEmpty()) {
            ScreenStatus(padding, isLoading, error ?: "Todavía no has enviado ningún mensaje.")
            return@Scaffold
        }
        LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(16.dp)) {
            items(
                count = mensajes.size,
                key = MessageHistoryItemKeyFunction({ it.messageId }, mensajes),
                contentType = MessageHistoryItemContentTypeFunction(MessageHistoryNullContentType, mensajes)
            ) { index ->
                MessageHistoryItemContent(mensajes, nombres)(this, index)
            }
        }
    }
}
