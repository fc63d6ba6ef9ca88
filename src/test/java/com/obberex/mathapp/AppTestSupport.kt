/*
 * Provides shared setup for the UI tests. AppTest resets the Firebase substitute, the stored
 * preferences and the font scale before MainActivity starts, and it offers waitForText for polling
 * the screen. The top-level helpers build a noisy test photo, create accounts directly in the
 * substitute, and sign in by typing into the login screen. createAccount leaves no session open,
 * so each test starts on the login screen and signs in through the UI.
 */
package com.obberex.mathapp

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.obberex.mathapp.utils.FontSizeManager
import com.obberex.mathapp.utils.dataStore
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.ByteArrayOutputStream
import kotlin.random.Random

/**
 * Base de los tests de trabajos: arranca MainActivity como un usuario, con el sustituto de
 * Firebase vacío, las preferencias borradas y el reproductor falso de Robolectric conociendo los
 * medios (sin eso MediaPlayer.create devuelve null). Ventana del tamaño de un móvil.
 */
@Config(qualifiers = "w411dp-h891dp")
abstract class AppTest {
    /**
     * Order 0 makes this run before the compose rule at order 1 launches the activity, so the app
     * never sees the previous test's data, preferences or scale. The media info gives every media
     * file a duration of 200 ms and no preparation delay.
     */
    @get:Rule(order = 0)
    val setup = object : ExternalResource() {
        override fun before() {
            ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
            resetFirebase()
            runBlocking { ApplicationProvider.getApplicationContext<Context>().dataStore.edit { it.clear() } }
            FontSizeManager.fontScale = 1f
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /** Espera hasta que un texto esté en pantalla. */
    fun waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 5000) {
        compose.waitUntil(timeoutMs) {
            // The unmerged tree is searched so that text inside buttons and other merged nodes is
            // found too.
            compose.onAllNodes(hasText(text, substring = substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
    }
}

/** Una foto cuadrada con mucho detalle; la de 800×800 ocupa unos 750 000 bytes en JPEG al 95 %. */
fun photo(side: Int = 800, format: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG): ByteArray = ByteArrayOutputStream().also { out ->
    val random = Random(1)
    // Seed 1 makes every call produce the same pixels. Each pixel is opaque with a random 24-bit
    // colour, which keeps the image hard to compress.
    Bitmap.createBitmap(IntArray(side * side) { 0xFF000000.toInt() or random.nextInt(0x1000000) }, side, side, Bitmap.Config.ARGB_8888)
        .compress(format, 100, out)
}.toByteArray()

/** Crea una cuenta con su perfil en `usuarios` a través del sustituto y cierra su sesión. */
fun createAccount(email: String, fullName: String, rol: String, password: String = "secreto1"): String {
    val auth = com.google.firebase.auth.FirebaseAuth.getInstance()
    auth.createUserWithEmailAndPassword(email, password)
    // Creating the user leaves it signed in, which is why currentUser is the new account here.
    // Signing out afterwards lets the app start at the login screen.
    val uid = auth.currentUser!!.uid
    docRef("usuarios/$uid").set(mapOf("id" to uid, "fullName" to fullName, "rol" to rol, "email" to email))
    auth.signOut()
    return uid
}

/** Inicia sesión desde la pantalla de inicio: prefijo del correo (dominio por defecto) y contraseña. */
fun AppTest.signInThroughUi(prefix: String, password: String = "secreto1") {
    compose.onNode(hasText("Correo electrónico") and hasSetTextAction()).performTextInput(prefix)
    compose.onNode(hasText("Introduce tu contraseña") and hasSetTextAction()).performTextInput(password)
    compose.onNodeWithText("Iniciar sesión").performClick()
}
