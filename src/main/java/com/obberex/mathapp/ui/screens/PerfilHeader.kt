/*
 * Draws the profile header card: an 80.dp round photo decoded from the Base64 photoUrl, the user's
 * name, an optional row of three counts and a row of four action icons. Every action is a caller
 * callback, and the header keeps no state of its own. isUploading and onPickImage together decide
 * whether the photo reacts to taps and which badge sits on its corner.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FormatSize
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.obberex.mathapp.R
import com.obberex.mathapp.ui.theme.AzulPrincipal
import com.obberex.mathapp.utils.scaledFont

/**
 * Cabecera de los perfiles: foto (Base64 o el logo), nombre y los accesos a tamaño de letra,
 * contraseña, ayuda y cierre de sesión. La foto solo se puede cambiar si hay onPickImage; las
 * cifras de tests y scapes solo se muestran si se pasan.
 */
@Composable
internal fun PerfilHeader(
    nombre: String,
    photoUrl: String,
    onOpenFontDialog: () -> Unit,
    onLogout: () -> Unit,
    onChangePassword: () -> Unit,
    onAyudaClick: () -> Unit,
    isUploading: Boolean = false,
    onPickImage: (() -> Unit)? = null,
    completados: Int? = null,
    fallados: Int? = null,
    totalPruebas: Int? = null
) {
    // A null result from rememberBase64Bitmap makes the logo show instead.
    val bitmap = rememberBase64Bitmap(photoUrl)?.asImageBitmap()
    // clip comes before background so the fill gets the rounded corners. The first padding lies
    // outside the card and the last 12.dp lies inside it.
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(16.dp)).background(MaterialTheme.colorScheme.onBackground).padding(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Taps are ignored while an upload runs, even when onPickImage is set.
            Box(
                modifier = Modifier.size(80.dp)
                    .clickable(enabled = onPickImage != null && !isUploading) { onPickImage?.invoke() },
                contentAlignment = Alignment.BottomEnd
            ) {
                // Both images share this modifier, so the photo and the fallback logo get the same
                // circle and border.
                val photoModifier = Modifier.fillMaxSize().clip(CircleShape).border(2.dp, AzulPrincipal, CircleShape)
                if (bitmap != null) {
                    Image(bitmap, "Foto de perfil", photoModifier, contentScale = ContentScale.Crop)
                } else {
                    Image(painterResource(R.drawable.logoapp), "Foto de perfil", photoModifier, contentScale = ContentScale.Crop)
                }
                // The spinner takes the edit badge's place during an upload. With no upload and no
                // onPickImage the corner stays empty, and BottomEnd puts either badge at the lower
                // right.
                if (isUploading) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else if (onPickImage != null) {
                    Icon(Icons.Default.Edit, "Cambiar foto", modifier = Modifier.size(20.dp), tint = AzulPrincipal)
                }
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the name the width left after the photo and spacer. Longer names
            // are cut at two lines with an ellipsis.
            Text(
                nombre, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onTertiary,
                fontSize = scaledFont(20), fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis
            )
        }
        // The row shows only when all three counts are passed, so passing one or two hides it.
        if (completados != null && fallados != null && totalPruebas != null) {
            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth()) {
                // The mapping is fixed here: totalPruebas goes under the tests label, completados
                // under won escape rooms and fallados under lost ones.
                StatItem(Modifier.weight(1f), totalPruebas.toString(), "Test Hechos")
                StatItem(Modifier.weight(1f), completados.toString(), "Scapes Ganados")
                StatItem(Modifier.weight(1f), fallados.toString(), "Scapes Perdidos")
            }
        }
        // Each button just forwards its click. Only logout uses the theme's error color.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            IconButton(onClick = onOpenFontDialog) { Icon(Icons.Default.FormatSize, "Tamaño de letra", tint = AzulPrincipal) }
            IconButton(onClick = onChangePassword) { Icon(Icons.Default.Lock, "Cambiar contraseña", tint = AzulPrincipal) }
            IconButton(onClick = onAyudaClick) { Icon(Icons.AutoMirrored.Filled.HelpOutline, "Acerca de la aplicación", tint = AzulPrincipal) }
            IconButton(onClick = onLogout) { Icon(Icons.AutoMirrored.Filled.Logout, "Cerrar sesión", tint = MaterialTheme.colorScheme.error) }
        }
    }
}
