/*
 * Plays short sound effects by creating a fresh MediaPlayer per call on a single background
 * thread, releasing it when playback finishes or setup throws. play does nothing before initialize
 * or after release.
 */
package com.obberex.mathapp.utils

import android.content.Context
import android.media.MediaPlayer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object SoundManager {
    private var appContext: Context? = null
    private var executor: ExecutorService? = null

    fun initialize(context: Context) {
        appContext = context.applicationContext
        if (executor == null || executor?.isShutdown == true) {
            executor = Executors.newSingleThreadExecutor()
        }
    }

    fun play(soundResourceId: Int) {
        val effectiveContext = appContext ?: return
        
        val exec = executor ?: return
        if (exec.isShutdown) return
        
        try {
            // The single thread serialises only player creation, so effects started by separate
            // calls can sound together.
            exec.execute {
                var player: MediaPlayer? = null
                try {
                    player = MediaPlayer.create(effectiveContext, soundResourceId)
                    if (player != null) {
                        player.setVolume(1.0f, 1.0f)
                        player.setOnCompletionListener { mp ->
                            mp.release()
                        }
                        player.start()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    player?.release()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun release() {
        // shutdownNow keeps queued effects from being created; players already started still
        // release themselves on completion.
        executor?.shutdownNow()
        executor = null
        appContext = null
    }
}
