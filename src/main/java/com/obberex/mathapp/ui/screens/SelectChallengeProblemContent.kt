package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Divider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obberex.mathapp.data.model.ProblemModel
import com.obberex.mathapp.ui.theme.grisTexto
import com.obberex.mathapp.utils.scaledFont
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Dialog body for the selected problem. The expiration date and picker visibility are state owned
 * by the caller. This composable only reads the date and requests the picker.
 */
@Composable
internal fun IntegrarProblemaEnDesafioDialog(
    selectedProblem: ProblemModel,
    isDark: Boolean,
    expirationDateMillis: MutableState<Long?>,
    showDatePicker: MutableState<Boolean>
)
{
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text("Has seleccionado el problema:")
            Text(
                selectedProblem.titulo,
                modifier = Modifier.padding(vertical = 4.dp),
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold
            )

            Divider(modifier = Modifier.padding(vertical = 8.dp))

            // Campo informativo del curso
            Text(
                "Curso detectado:",
                fontSize = 12.scaledFont(),
                color = grisTexto
            )
            CourseBadge(selectedProblem.curso, isDark)


            Spacer(modifier = Modifier.height(16.dp))
            // A null date shows an empty field. Otherwise it shows day/month/four-digit year with
            // a Spanish locale.
            val displayedDate = if (expirationDateMillis.value != null) {
                SimpleDateFormat("dd/MM/yyyy", Locale("es", "ES")).format(Date(expirationDateMillis.value!!))
            } else ""

            // The field is disabled so it can't be typed in. A disabled field does not take taps,
            // so the modifier's clickable gets them and opens the picker.
            OutlinedTextField(
                value = displayedDate,
                onValueChange = {},
                label = {},
                placeholder = { },
                readOnly = true,
                enabled = false,
                trailingIcon = {
                    IconButton(onClick = { showDatePicker.value = true }) {
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable{ showDatePicker.value = true },
                colors = OutlinedTextFieldDefaults.colors(
                    disabledTextColor = MaterialTheme.colorScheme.onSurface,
                    disabledBorderColor = MaterialTheme.colorScheme.outline,
                    disabledLabelColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    disabledTrailingIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            )
        }

}
