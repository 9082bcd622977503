/*
 * Draws a "thinking" indicator: three dots that rise and brighten in a staggered wave, next to a
 * label with a light band sweeping across it. AiThinking picks the label either from the caller's
 * status or from a timed list of phases. It crossfades between labels with AnimatedContent.
 * ThinkingDots and ShimmerText each run their own infinite transition, independent of the phase
 * timer.
 */
package com.pelbevex.storefront.ui

import android.graphics.Shader
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.LinearGradientShader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Living "AI is thinking" indicator: breathing dots + a shimmering status line.
 *
 * The status line cycles through plausible phases on its own, or follows
 * [status] when the caller supplies a specific one.
 */
@Composable
fun AiThinking(
    status: String = "",
    color: Color = Color(0xFF4338CA),
    muted: Color = Color(0xFF5F6368),
    scale: Float = 1f,
    deep: Boolean = false,
) {
    // Both lists hold three entries, so a step reached under one setting still indexes the other
    // if deep changes.
    val steps = if (deep) {
        listOf("يفكر بعمق", "يقارن الاحتمالات", "يرتّب الإجابة")
    } else {
        listOf("يفكر", "يجمع ما يلزم", "يكتب الإجابة")
    }
    var step by remember { mutableIntStateOf(0) }
    // Cycle the phases only while no external status is pinned.
    LaunchedEffect(status) {
        // Every status change restarts the effect, so clearing a pinned status begins again at the
        // first phase.
        step = 0
        if (status.isBlank()) {
            // Advances every 4.5 s and stops at the last phase instead of wrapping: step 0 at
            // start, 1 after 4.5 s, 2 after 9 s, after which the last label stays.
            while (step < steps.lastIndex) {
                delay(4500)
                step += 1
            }
        }
    }
    // The ellipsis is added only to built-in phases, and a supplied status is shown as given; a
    // whitespace-only status counts as blank.
    val label = if (status.isBlank()) steps[step] + "…" else status

    Row(verticalAlignment = Alignment.CenterVertically) {
        ThinkingDots(color)
        Spacer(Modifier.width(10.dp))
        AnimatedContent(
            targetState = label,
            transitionSpec = {
                (fadeIn(tween(260)) togetherWith fadeOut(tween(200)))
            },
            label = "thinking-step",
        ) { text ->
            ShimmerText(text, muted, 14f * scale)
        }
    }
}

@Composable
private fun ThinkingDots(color: Color) {
    val t = rememberInfiniteTransition(label = "dots")
    Row(
        modifier = Modifier.height(18.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Initial and target values are both 0 because the keyframes alone shape the motion. Each
        // dot lifts over 210 ms and drops over 210 ms, starting 150 ms after the previous dot. Dot
        // 0 peaks at 210 ms, dot 1 at 360 ms and dot 2 at 510 ms, and dot 2 settles at 720 ms. All
        // dots then rest until 1050 ms, which leaves a pause before the wave repeats.
        repeat(3) { i ->
            val lift by t.animateFloat(
                initialValue = 0f,
                targetValue = 0f,
                animationSpec = infiniteRepeatable(
                    animation = keyframes {
                        durationMillis = 1050
                        0f at 0
                        0f at i * 150
                        1f at i * 150 + 210
                        0f at i * 150 + 420
                        0f at 1050
                    },
                ),
                label = "dot$i",
            )
            Box(
                modifier = Modifier
                    .size(7.dp)
                    .graphicsLayer {
                        // Lift 0..1 maps to a rise of 0..5 dp (negative y) and an alpha of
                        // 0.45..1.0, applied in the layer so each frame changes only drawing.
                        translationY = -lift * 5.dp.toPx()
                        alpha = 0.45f + lift * 0.55f
                    }
                    .background(color, CircleShape),
            )
        }
    }
}

@Composable
private fun ShimmerText(text: String, muted: Color, size: Float) {
    // Travel runs from 1.3 to -0.3 of the text width, so the band enters past the right edge and
    // leaves past the left. Restart then jumps it back to the right.
    val travel by rememberInfiniteTransition(label = "shimmer").animateFloat(
        initialValue = 1.3f,
        targetValue = -0.3f,
        animationSpec = infiniteRepeatable(
            animation = tween(1600, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "pass",
    )
    // The highlight is the muted color moved 70% of the way toward white.
    val band = lerp(muted, Color.White, 0.7f)
    Text(
        text,
        style = TextStyle(
            fontSize = size.sp,
            brush = object : ShaderBrush() {
                override fun createShader(size: Size): Shader {
                    val center = size.width * travel
                    // For a 200 px wide text, half is 110 px. At travel 1.3 the center is at 260
                    // px, so the gradient spans 150..370 px and only its muted edge touches the
                    // text. Beyond the gradient ends the color clamps to muted.
                    val half = size.width * 0.35f + 40f
                    return LinearGradientShader(
                        from = Offset(center - half, 0f),
                        to = Offset(center + half, 0f),
                        colors = listOf(muted, band, muted),
                    )
                }
            },
        ),
    )
}
