/*
 * Plays one looping background track, starting or pausing it according to three flags: the user's
 * music toggle, whether a game screen is shown, and whether the app is in the foreground.
 * initialize must run first to keep the application context. restartMusic loads or reuses a
 * player, and the flag setters route through checkPlayback, which plays only when all three flags
 * are true.
 */
package com.obberex.mathapp.utils

import android.content.Context
import android.media.MediaPlayer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object MusicManager {
    private var mediaPlayer: MediaPlayer? = null
    private var appContext: Context? = null
    private var currentMusicResourceId: Int? = null
    private val _isMusicEnabled = MutableStateFlow(true)
    val isMusicEnabled: StateFlow<Boolean> = _isMusicEnabled.asStateFlow()
    private var isInGameScreen = false
    private var isAppInForeground = true

    fun initialize(context: Context) {
        appContext = context.applicationContext
    }

    private fun shouldPlay(): Boolean {
        return _isMusicEnabled.value && isInGameScreen && isAppInForeground
    }

    fun restartMusic(musicResourceId: Int) {
        val context = appContext ?: return
        
        // A new player is built only when the requested resource differs from the loaded one, so
        // repeating the same track keeps the existing player.
        if (currentMusicResourceId == null || musicResourceId != currentMusicResourceId) {
            mediaPlayer?.release()
            mediaPlayer = null
            
            val newPlayer = MediaPlayer.create(context, musicResourceId)
            newPlayer.setVolume(1.0f, 1.0f)
            newPlayer.isLooping = true
            mediaPlayer = newPlayer
            currentMusicResourceId = musicResourceId
        }
        
        val player = mediaPlayer ?: return
        try {
            // Rewinds even a reused player so each call starts from the beginning; if shouldPlay
            // is false the player waits for a later checkPlayback.
            player.seekTo(0)
            if (shouldPlay() && !player.isPlaying) {
                player.start()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun pause() {
        if (mediaPlayer?.isPlaying == true) {
            mediaPlayer?.pause()
        }
    }

    fun resume() {
        checkPlayback()
    }

    fun toggleMusic() {
        _isMusicEnabled.value = !_isMusicEnabled.value
        checkPlayback()
    }

    fun setInGameScreen(inGame: Boolean) {
        val wasInGame = isInGameScreen
        isInGameScreen = inGame
        
        // On first entering a game screen, playback is rechecked only once a track has been
        // loaded; leaving always rechecks, which pauses the music.
        if (inGame) {
            if (!wasInGame) {
                if (currentMusicResourceId != null) {
                    checkPlayback()
                }
            } else {
                checkPlayback()
            }
        } else {
            checkPlayback()
        }
    }

    fun setAppForeground(isForeground: Boolean) {
        isAppInForeground = isForeground
        checkPlayback()
    }

    private fun checkPlayback() {
        val player = mediaPlayer ?: return
        try {
            if (shouldPlay()) {
                if (!player.isPlaying) {
                    player.start()
                }
            } else {
                if (player.isPlaying) {
                    player.pause()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun release() {
        mediaPlayer?.release()
        mediaPlayer = null
        // With appContext cleared, restartMusic returns early until initialize is called again.
        appContext = null
        currentMusicResourceId = null
    }
}
