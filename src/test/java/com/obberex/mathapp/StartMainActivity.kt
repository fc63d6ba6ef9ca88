/*
 * Launches the main activity under Robolectric, draws its window into a bitmap saved as a PNG and
 * prints the whole semantics tree. The media rule has the lower order, so it runs first and the
 * fake player is ready before the compose rule starts the activity.
 */
package com.obberex.mathapp

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

/**
 * El arranque (README): `mvn test -Dtest=StartMainActivity` abre MainActivity con Robolectric,
 * guarda lo que se ve en target/start-screen.png e imprime los textos de la pantalla.
 * Su nombre no es el de un test, así que `mvn test` no lo ejecuta.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartMainActivity {
    // El reproductor falso de Robolectric solo crea MediaPlayer para medios que conoce.
    @get:Rule(order = 0)
    val media = object : ExternalResource() {
        // Every data source is given the same media info, so any player the activity creates is
        // accepted.
        override fun before() = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        // The bitmap matches the decor view, whose size comes from the qualifiers above: a 411 by
        // 891 dp screen at three pixels per dp.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/start-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Captura: ${file.absolutePath}")
        // A maximum depth of Int.MAX_VALUE prints every node of the tree, not just the top levels.
        println(compose.onRoot().printToString(maxDepth = Int.MAX_VALUE))
    }
}
