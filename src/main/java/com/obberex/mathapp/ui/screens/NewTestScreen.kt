/*
 * Collects a test's title and description in two text fields seeded from the shared
 * TestCreationFlowState draft, then writes them back to that draft and moves on to problem
 * selection. Edits stay local to the screen until the button is pressed, so leaving by the back
 * bar leaves the draft unchanged. Creating and editing use the same screen, and only the top bar
 * title depends on isEditing.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.obberex.mathapp.navigation.Screens
import com.obberex.mathapp.utils.TestCreationFlowState
import com.obberex.mathapp.utils.scaledFont

/**
 * Primer paso de la creación (o edición) de un test: título y descripción, que se guardan en el
 * borrador compartido antes de pasar a la selección de problemas.
 */
@Composable
fun NewTestScreen(navController: NavController) {
    // Al editar, el borrador ya trae el título y la descripción del test.
    var title by rememberSaveable { mutableStateOf(TestCreationFlowState.tempTitle) }
    // rememberSaveable reads the draft only on first composition and keeps the typed text across
    // configuration changes. Later changes to the draft are not picked up while this state lives.
    var description by rememberSaveable { mutableStateOf(TestCreationFlowState.tempDescription) }

    Scaffold(
        topBar = { BackTopBar(if (TestCreationFlowState.isEditing) "Editar Test" else "Nuevo Test", navController) }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 24.dp, vertical = 16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text(
                "Ponle un título y una descripción; después elegirás los problemas.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = scaledFont(14)
            )
            // singleLine keeps the title to one line, so Enter cannot add a line break to it.
            OutlinedTextField(
                value = title,
                onValueChange = { title = it },
                label = { Text("Título del test") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            // minLines only sets the starting height. The description can grow and can hold line
            // breaks.
            OutlinedTextField(
                value = description,
                onValueChange = { description = it },
                label = { Text("Descripción") },
                minLines = 3,
                modifier = Modifier.fillMaxWidth()
            )
            // The button stays disabled while the title is empty or only whitespace, so a blank
            // title is never stored, but an empty description is allowed. Both fields are trimmed,
            // so "  Álgebra  " is stored as "Álgebra". The draft is written before navigate, so it
            // already holds these values when the next screen is composed.
            Button(
                onClick = {
                    TestCreationFlowState.tempTitle = title.trim()
                    TestCreationFlowState.tempDescription = description.trim()
                    navController.navigate(Screens.SelectTestProblemsScreen.screen)
                },
                enabled = title.isNotBlank(),
                modifier = Modifier.fillMaxWidth().height(50.dp)
            ) {
                Text("Elegir problemas", fontSize = scaledFont(16))
            }
        }
    }
}
