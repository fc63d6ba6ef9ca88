/*
 * Renders a read-only, scrollable information screen inside a Scaffold whose top bar has a back
 * button that pops the navigation back stack. The body stacks InfoSection cards. Each card shows a
 * centered icon and a title in the shared accent color, then content supplied by the caller. Two
 * of the sections fill that content with AuthorCard entries, each a name over a role. Apart from
 * the remembered scroll position, the screen holds no state, and it depends only on the
 * NavController passed in.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import com.obberex.mathapp.ui.theme.AzulPrincipal

/**
 * The opt-in is required because Material3 marks TopAppBar as experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AboutAppScreen(navController: NavController) {
    // The content lambda receives the insets the Scaffold reserves for the top bar. Applying them
    // before verticalScroll keeps the scrolling area below the bar. The later 16/10 dp padding
    // sits inside the scroll, so it scrolls along with the cards.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Acerca de la aplicación") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        // Screen readers announce this label for the back action, since the arrow
                        // has no visible text.
                        Icon(Icons.Default.ArrowBack, contentDescription = "Volver")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Intro
            InfoSection(Icons.Default.Info, "Sobre la aplicación") {
                // The content lambda runs in InfoSection's ColumnScope, so this Text is placed
                // under the section title.
                Text(
                    text = "Esta aplicación fue desarrollada con la finalidad de proveer de un" +
                            " recurso que refuerce el aprendizaje de nivelación del área de Matemática para los " +
                            "estudiantes de la Academia Modelo (ACM).",
                    textAlign = TextAlign.Justify,
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            // Objetivos
            InfoSection(Icons.Default.CheckCircle, "Objetivos") {
                // InfoSection's column uses Arrangement.Top with no gaps, so this nested column
                // supplies the 8 dp spacing between bullets.
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The list is rebuilt on each recomposition, and forEach emits one Text per
                    // string in list order.
                    listOf(
                        "Desarrollar el conocimiento conceptual necesario para la resolución de problemas matemáticos.",
                        "Consolidar el conocimiento procedimental que facilite la aplicación efectiva de fórmulas y algoritmos.",
                        "Potenciar la comprensión dialéctica de las fórmulas matemáticas para una resolución eficiente.",
                        "Implementar los conocimientos adquiridos en la resolución de problemas matemáticos relacionados con su carrera profesional."
                    ).forEach {
                        // The bullet is added by string interpolation. These lines are justified,
                        // while the Beneficios bullets below use the default alignment.
                        Text("• $it", textAlign = TextAlign.Justify)
                    }
                }
            }

            // Beneficios
            InfoSection(Icons.Default.Star, "Beneficios") {
                // This is the same nested-column pattern as the Objetivos section, with the same 8
                // dp spacing.
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf(
                        "Mejora tu comprensión de conceptos matemáticos clave.",
                        "Aplicación efectiva de fórmulas y algoritmos en la resolución de problemas.",
                        "Aumenta tu confianza para enfrentar con éxito los exámenes de nivelación.",
                        "Relaciona de manera clara las matemáticas con tu carrera profesional."
                    ).forEach {
                        // Without a textAlign, these bullets keep the default start alignment.
                        Text("• $it")
                    }
                }
            }

            // Autores
            InfoSection(Icons.Default.Person, "Autores") {
                // AuthorCard entries go straight into the section's column, so the only separation
                // between them is each card's own vertical padding.
                AuthorCard("D. Carlos Ejemplo Uno", "Docente ACM, Y.C. - Ica")
                AuthorCard("D. Ing. Pedro Ejemplo Dos", "Docente ACM, Y.C. - Ayacucho")
                AuthorCard("Asist. Lic. Laura Ejemplo Tres", "Docente ACM, Y.C. - Chincha")
            }

            // Colaboradores
            InfoSection(Icons.Default.GroupAdd, "Colaboradores") {
                // This section reuses AuthorCard with the same layout as the section above, so the
                // two read alike.
                AuthorCard("Mgt. Ana Ejemplo Cuatro", "Docente ACM, Y.C. - Ica")
                AuthorCard("Mgt. Rosa Ejemplo Cinco", "Docente ACM - Ayacucho")
                AuthorCard("Mgt. Elena Ejemplo Seis", "Docente ACM - Ayacucho")
            }
            // This gap stacks with the 16 dp spacedBy gap and the 10 dp bottom padding. That
            // leaves 16 + 24 + 10 = 50 dp below the last card when fully scrolled.
            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}

/**
 * The content lambda gets a ColumnScope receiver, so callers can use column-only modifiers. It is
 * drawn last, after the icon, title and spacers.
 */
@Composable
fun InfoSection(
    icon: ImageVector,
    title: String,
    content: @Composable ColumnScope.() -> Unit
) {
    // fillMaxWidth gives every section the full width of the parent column, so all cards line up
    // regardless of content length.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // A null contentDescription marks the icon as decorative, since the title right below
            // already names the section.
            Icon(icon, contentDescription = null, tint = AzulPrincipal)
            Spacer(modifier = Modifier.height(8.dp))
            // The title shares the icon's AzulPrincipal tint, which links the two visually.
            Text(title, fontWeight = FontWeight.Bold, fontSize = 18.sp, color = AzulPrincipal)
            Spacer(modifier = Modifier.height(12.dp))
            content()
        }
    }
}

@Composable
fun AuthorCard(name: String, role: String) {
    // With 6 dp of vertical padding on each card, consecutive cards end up 6 + 6 = 12 dp apart.
    Column(
        modifier = Modifier.padding(horizontal = 0.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The name is bold at 15 sp, while the role below is 13 sp and gray, so the name stands
        // out.
        Text(name, fontWeight = FontWeight.Bold, fontSize = 15.sp)
        Text(role, fontSize = 13.sp, color = Color.Gray)
    }
}
