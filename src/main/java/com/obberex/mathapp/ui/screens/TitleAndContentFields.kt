/*
 * Renders the message-writing block of a lazy list item: a heading, a one-line title field and a
 * multi-line content field. Both fields write every edit straight into caller-owned state, so the
 * text survives recomposition and the caller can read it later.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Section: "Redactar Mensaje" title and title/content fields.
 */
private class TitleAndContentFields(
    private val titleState: MutableState<String>,
    private val contentState: MutableState<String>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        Text(
            text = "Redactar Mensaje",
            modifier = Modifier.padding(bottom = 16.dp),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.titleMedium,
        )
        OutlinedTextField(
            value = titleState.value,
            onValueChange = { titleState.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Título del mensaje") },
            singleLine = true,
        )
        Spacer(modifier = Modifier.height(16.dp))
        // The content box shows between 5 and 10 lines, growing with the text and scrolling once
        // it passes 10.
        OutlinedTextField(
            value = contentState.value,
            onValueChange = { contentState.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Contenido del mensaje") },
            singleLine = false,
            maxLines = 10,
            minLines = 5,
        )
        // The larger 32 dp gap separates this block from the next item in the list.
        Spacer(modifier = Modifier.height(32.dp))
    }
}
