package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.obberex.mathapp.data.model.Alumno
import com.obberex.mathapp.utils.scaledFont

// Alumnos vinculados al profesor; cada fila abre el perfil del alumno
@Composable
fun AlumnosSection(
    alumnos: List<Alumno>,
    onVerTodos: () -> Unit,
    onVerPerfilAlumno: (Alumno) -> Unit
) {
    SectionTitle("Mis alumnos", onVerTodos)
    // isLoading is always false, so this block never shows a spinner; an empty list only shows the
    // text.
    SectionBody(false, alumnos.isEmpty(), "Todavía no tienes alumnos vinculados") {
        // Each student in the list gets a row in a plain loop, not a lazy list, so the caller
        // should keep the list short.
        alumnos.forEach { alumno ->
            // La foto llega en Base64; sin foto válida se muestra la imagen por defecto del alumno
            val foto = rememberBase64Bitmap(alumno.photoUrl)?.asImageBitmap()
            Row(
                Modifier.fillMaxWidth().clickable { onVerPerfilAlumno(alumno) }.padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Crop fills the 36 dp circle. The image has no description because the name sits
                // next to it.
                val fotoModifier = Modifier.size(36.dp).clip(CircleShape)
                if (foto != null) Image(foto, null, fotoModifier, contentScale = ContentScale.Crop)
                else Image(painterResource(alumno.fotoResId), null, fotoModifier, contentScale = ContentScale.Crop)
                Spacer(Modifier.width(12.dp))
                // onTertiary is used for the name text because CardSection paints its container
                // with onBackground.
                Text(alumno.nombre, color = MaterialTheme.colorScheme.onTertiary, fontSize = scaledFont(15))
            }
            // A divider follows every row, the last one included.
            HorizontalDivider()
        }
    }
}
