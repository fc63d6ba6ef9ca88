/*
 * Teacher's list of linked students, loaded by TeacherProfileViewModel through fetchAllStudents.
 * It shows a spinner or an empty message until there is data, then one card per student with
 * photo, name and an arrow. Tapping a card navigates to that student's profile route, built from
 * the student's id.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.obberex.mathapp.navigation.Screens
import com.obberex.mathapp.ui.viewmodel.TeacherProfileViewModel
import com.obberex.mathapp.utils.scaledFont

/**
 * Todos los alumnos vinculados al profesor, por orden alfabético; cada uno abre su perfil.
 */
@Composable
fun AllStudentsScreen(navController: NavController, viewModel: TeacherProfileViewModel = viewModel()) {
    // The effect is keyed on Unit, so the fetch runs each time this screen enters the composition,
    // for example on coming back to it.
    LaunchedEffect(Unit) { viewModel.fetchAllStudents() }
    val alumnos by viewModel.allStudents.collectAsState()
    val isLoading by viewModel.allStudentsLoading.collectAsState()

    Scaffold(topBar = { BackTopBar("Mis alumnos", navController) }) { padding ->
        if (isLoading || alumnos.isEmpty()) {
            // The loading flag takes priority. With loading done and no students, the message
            // tells the teacher there are no links yet.
            ScreenStatus(padding, isLoading, "Aún no tienes alumnos vinculados.")
            return@Scaffold
        }
        LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(16.dp)) {
            // Student ids key the items, so an id may appear only once in the list.
            items(alumnos, key = { it.id }) { alumno ->
                Card(
                    onClick = { navController.navigate(Screens.StudentProfileScreen.createRoute(alumno.id)) },
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
                ) {
                    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The Base64 photo is decoded once for each distinct photoUrl string. A
                        // null result, from a missing string or bytes that are not an image, falls
                        // back to the drawable in fotoResId.
                        val foto = rememberBase64Bitmap(alumno.photoUrl)
                        val fotoModifier = Modifier.size(48.dp).clip(CircleShape)
                        // ContentScale.Crop fills the whole 48 dp circle, trimming the photo's
                        // edges instead of leaving bars.
                        if (foto != null) Image(foto.asImageBitmap(), "Foto de ${alumno.nombre}", fotoModifier, contentScale = ContentScale.Crop)
                        else Image(painterResource(alumno.fotoResId), "Foto de ${alumno.nombre}", fotoModifier, contentScale = ContentScale.Crop)
                        // weight(1f) makes the name take all free width, which pushes the arrow to
                        // the end of the row.
                        Text(alumno.nombre, fontSize = scaledFont(16), fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f).padding(start = 16.dp))
                        // No description is given, because the whole card is the click target and
                        // the arrow adds no meaning.
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
                    }
                }
            }
        }
    }
}
