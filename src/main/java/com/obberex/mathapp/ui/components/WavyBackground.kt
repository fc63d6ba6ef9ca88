/*
 * Fills a canvas with a gradient shape whose one edge is an animated wave. An infinite transition
 * drives an angle that feeds two sine terms on each frame. Their sum traces the edge, and the
 * shape closes along the opposite side of the canvas.
 */
package com.obberex.mathapp.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import kotlin.math.PI
import kotlin.math.sin

@Composable
fun WavyBackground(
    modifier: Modifier = Modifier,
    colors: List<Color>,
    flipped: Boolean = false,
    durationMillis: Int = 4000,
    phase: Float = 0f
) {
    val infiniteTransition = rememberInfiniteTransition()
    // The angle goes linearly from 0 to 2π and then restarts. Sine repeats every 2π, so the
    // restart is seamless and durationMillis is one full cycle.
    val animatedOffset = infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 2 * PI.toFloat(),
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        )
    )

    Canvas(modifier = modifier) {
        val width = size.width
        val height = size.height
        // The amplitudes scale with the canvas. At a height of 600 they are 100 and 75, so the
        // edge strays up to 175 px from its baseline.
        val waveHeight = height / 6
        val secondWaveAmp = height / 8

        val path = Path()

        val initialY = if (flipped) 0f else height
        path.moveTo(0f, initialY)

        // Two sine waves moving in opposite directions, sampled every 10 px
        for (x in 0..width.toInt() step 10) {
            val xf = x.toFloat()
            // This term adds the offset and the next one subtracts it, so the two waves scroll in
            // opposite directions. Phase shifts both waves equally.
            val y1 = sin((xf / 150f) + animatedOffset.value + phase) * waveHeight
            val y2 = sin((xf / 80f) - animatedOffset.value + phase) * secondWaveAmp
            // Unflipped, the wave is measured up from the bottom edge. Flipped, it is measured
            // down from the top edge.
            val combinedY = if (flipped) y1 + y2 else height - (y1 + y2)
            path.lineTo(xf, combinedY)
        }

        // Closing on the far side fills the area above a bottom wave or below a top wave.
        if (flipped) {
            path.lineTo(width, height)
            path.lineTo(0f, height)
        } else {
            path.lineTo(width, 0f)
            path.lineTo(0f, 0f)
        }

        path.close()

        drawPath(
            path = path,
            brush = Brush.verticalGradient(
                colors = colors,
                startY = 0f,
                endY = height
            )
        )
    }
}
