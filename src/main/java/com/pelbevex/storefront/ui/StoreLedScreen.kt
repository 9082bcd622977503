/*
 * Draws a scrolling marquee band for a home-page section. Section fields are normalised first:
 * colours get fallbacks, messages collapse into one string and the height is clamped. That string
 * is measured once into a single-line layout. Inside BoxWithConstraints, the available width and
 * the text width set the scroll duration. One infinite transition drives both the horizontal
 * travel fraction and an optional blink alpha. Each frame the Canvas turns travel into an x offset
 * and draws the text, and in dot mode places it between a faint bulb grid and a mask made from the
 * same grid.
 */
package com.pelbevex.storefront.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.PointMode
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelbevex.storefront.model.StoreHomeSection

/**
 * A full-width marquee. Text can travel in either direction; it can read as plain text, a
 * "glow" (a soft shadow lit in the text colour) or an LED dot-matrix panel. Several
 * messages separated by newlines are joined with a ✦ so only one string is measured.
 *
 * Speed 1–10 maps to 38–182 dp per second.
 */
@Composable
fun StoreLedScreen(section: StoreHomeSection) {
    val bg = parseStoreColor(section.backgroundColor) ?: Color(0xFF17150F)
    val fg = parseStoreColor(section.textColor) ?: Color(0xFFFFB020)

    // Lines are trimmed and blank ones dropped, so "Sale\n\n New " gives ["Sale", "New"]; if
    // nothing is left, the section title is shown instead.
    val messages = section.ledText.lines().map(String::trim).filter(String::isNotEmpty)
        .ifEmpty { listOf(section.title.trim()) }
    val text = messages.joinToString("        ✦        ")

    // Clamped to 32–140 dp; this sets the band height and, when titleSize is not positive, a font
    // size of half of it, so 60 gives 30 sp.
    val height = section.ledHeight.coerceIn(32, 140)

    val textStyle = TextStyle(
        color = fg,
        fontSize = if (section.titleSize > 0) section.titleSize.sp else (height * 0.5f).sp,
        fontWeight = if (section.titleWeight == "bold") {
            FontWeight.Black
        } else {
            storeFontWeight(section.titleWeight)
        },
        // "glow" is faked with a soft shadow in the text colour.
        shadow = if (section.ledStyle == "glow") Shadow(color = fg, blurRadius = 22f) else null
    )
    val measurer = rememberTextMeasurer()
    // Re-measured only when the text or style changes, not per frame; no soft wrap and one line
    // yield a single strip whose width drives the scroll.
    val layout = remember(text, textStyle) { measurer.measure(text, textStyle, softWrap = false, maxLines = 1) }
    val density = LocalDensity.current

    BoxWithConstraints(
        modifier = Modifier.fillMaxWidth().height(height.dp).background(bg).semantics {
            contentDescription = messages.joinToString(" — ")
        }
    ) {
        val width = constraints.maxWidth.toFloat()
        val textWidth = layout.size.width.toFloat()
        // Example: speed 5 is 102 dp, about 280 px per second at density 2.75; with width 1080 px
        // and text 920 px the duration is 2000 / 280.5 s ≈ 7130 ms, and never below 1600 ms.
        val pixelsPerSecond = with(density) { (section.ledSpeed.coerceIn(1, 10) * 16 + 22).dp.toPx() }
        val durationMs = (((width + textWidth) / pixelsPerSecond) * 1000f)
            .toInt().coerceAtLeast(1600)

        val phase = rememberInfiniteTransition(label = "led")
        val travel by phase.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(durationMs, easing = LinearEasing)),
            label = "led-scroll"
        )
        // With ledBlink off both ends are 1, so alpha stays constant; otherwise it swings between
        // 1 and 0.45, taking 900 ms each way.
        val blinkBy by phase.animateFloat(
            initialValue = 1f,
            targetValue = if (section.ledBlink) 0.45f else 1f,
            animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse),
            label = "led-blink"
        )

        val pitch = with(density) { 4.dp.toPx() }
        val dotted = section.ledStyle == "dots"

        Canvas(
            modifier = Modifier.fillMaxSize().graphicsLayer(
                // "offscreen" compositing is needed for the dot mask below (DstIn).
                compositingStrategy = CompositingStrategy.Offscreen
            )
        ) {
            // The LED matrix: a faint grid of unlit bulbs, with the marquee drawn on top.
            val grid = if (dotted) {
                // Bulb centres start half a pitch in from the top and left, then repeat every
                // pitch to cover the canvas; the list is rebuilt on every draw.
                buildList {
                    var gy = pitch / 2f
                    while (gy < this@Canvas.size.height) {
                        var gx = pitch / 2f
                        while (gx < this@Canvas.size.width) {
                            add(Offset(gx, gy))
                            gx += pitch
                        }
                        gy += pitch
                    }
                }
            } else {
                emptyList()
            }
            if (dotted) {
                // Unlit bulbs use the text colour at 12% alpha, each point 0.62 of the pitch wide
                // and round-capped so it renders as a dot.
                drawPoints(grid, PointMode.Points, fg.copy(alpha = 0.12f), pitch * 0.62f, StrokeCap.Round)
            }

            // Either way the text travels width + textWidth, so it fully enters and leaves.
            val dx = if (section.ledDirection == "ltr") {
                // With "ltr" the text starts at the right edge at travel 0 and is fully past the
                // left edge at travel 1; any other value mirrors this, entering from the left and
                // moving right.
                width - travel * (width + textWidth)
            } else {
                -textWidth + travel * (width + textWidth)
            }
            drawText(
                textLayoutResult = layout,
                topLeft = Offset(dx, (size.height - layout.size.height) / 2f),
                alpha = blinkBy
            )

            // The band background comes from the Box modifier outside this layer, so the mask only
            // cuts the grid and the text.
            if (dotted) {
                // DstIn keeps what is already drawn only under the bulbs, so the gaps
                // cut the text into discrete lit pixels.
                drawPoints(grid, PointMode.Points, Color.White, pitch * 0.62f, StrokeCap.Round,
                    blendMode = BlendMode.DstIn)
            }
        }
    }
}
