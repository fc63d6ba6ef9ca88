/*
 * Starts the app: it prepares music and sound, starts the background track, reads the saved font
 * scale and shows a navigation graph that opens on the login screen. The audio managers get this
 * activity before any other call on them. The activity then tells the music manager when the app
 * becomes visible or hidden, and frees both managers when it is destroyed. Routes go from "login"
 * and "register" to "main", which hosts the bottom bar.
 */
package com.obberex.mathapp

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.obberex.mathapp.ui.screens.LoginScreen
import com.obberex.mathapp.ui.screens.MyBottomAppBar
import com.obberex.mathapp.ui.screens.RegisterScreen
import com.obberex.mathapp.ui.theme.MathappTheme
import com.obberex.mathapp.utils.FontSizeManager
import com.obberex.mathapp.utils.FontSizeStore
import com.obberex.mathapp.utils.MusicManager
import com.obberex.mathapp.utils.SoundManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both managers are initialized before restartMusic runs below, because that call relies
        // on this setup.
        MusicManager.initialize(this)
        SoundManager.initialize(this)
        // La pista se carga aquí; las pantallas de juego la reanudan (MusicNavigationObserver).
        MusicManager.restartMusic(R.raw.musicafondo)
        // first() takes only the first stored value and then stops collecting, so later changes in
        // the store do not reach FontSizeManager from here. The value arrives after the
        // suspension, which can come after setContent has composed the first frame.
        lifecycleScope.launch {
            FontSizeManager.fontScale = FontSizeStore.getFontScale(this@MainActivity).first()
        }
        setContent {
            MathappTheme {
                val rootNavController = rememberNavController()
                // The root controller is passed into MyBottomAppBar so the screens inside "main"
                // can still reach "login" and "register".
                NavHost(navController = rootNavController, startDestination = "login") {
                    composable("login") { LoginScreen(rootNavController) }
                    composable("register") { RegisterScreen(rootNavController) }
                    composable("main") { MyBottomAppBar(rootNavController) }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Paired with onStop, the flag follows the activity's visibility rather than its creation.
        MusicManager.setAppForeground(true)
    }

    override fun onStop() {
        super.onStop()
        MusicManager.setAppForeground(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both managers are released here, so they must be initialized again before any later use.
        MusicManager.release()
        SoundManager.release()
    }
}
