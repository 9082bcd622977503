/*
 * Defines 24 × 24 line icons as vector images. Each property passes its path strings to line(),
 * which turns every outline string into a 2-unit black stroke with round caps and joins, then adds
 * the filled strings as solid black shapes. Because of `by lazy`, each icon is built on first
 * access and the same instance is returned after that.
 */
package com.pelbevex.storefront.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

object StoreGlyphs {
  private fun line(
    name: String,
    paths: Array<String>,
    filled: List<String> = emptyList(),
  ): ImageVector {
    val builder = ImageVector.Builder(
      name = name,
      defaultWidth = 24.dp,
      defaultHeight = 24.dp,
      viewportWidth = 24f,
      viewportHeight = 24f,
    )

    // Outline paths are added first, so the filled paths added after them draw on top.
    paths.forEach { data ->
      builder.addPath(
        pathData = addPathNodes(data),
        stroke = SolidColor(Color.Black),
        strokeLineWidth = 2f,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
      )
    }

    // The filled list defaults to empty, so an icon may have no solid shapes.
    filled.forEach { data ->
      builder.addPath(
        pathData = addPathNodes(data),
        fill = SolidColor(Color.Black),
      )
    }

    return builder.build()
  }

  /**
   * Kamera: vier Ecken, ein rundes Objektiv, ein gefüllter Blitzpunkt.
   */
  val LensCamera: ImageVector by lazy {
    line(
      name = "StoreLensCamera",
      paths = arrayOf(
        "M3.5 8.5V6.8A3.3 3.3 0 0 1 6.8 3.5H8.5",
        "M15.5 3.5h1.7a3.3 3.3 0 0 1 3.3 3.3v1.7",
        "M20.5 15.5v1.7a3.3 3.3 0 0 1-3.3 3.3h-1.7",
        "M8.5 20.5H6.8a3.3 3.3 0 0 1-3.3-3.3v-1.7",
        "M12 8.4a3.6 3.6 0 1 1 0 7.2a3.6 3.6 0 1 1 0-7.2z",
      ),
      filled = listOf(
        "M17.1 6a0.9 0.9 0 1 1 0 1.8a0.9 0.9 0 1 1 0-1.8z",
      ),
    )
  }

  /**
   * Uses outline paths only: a capsule-shaped body, a curved holder below it, a stem and a flat
   * base.
   */
  val Microphone: ImageVector by lazy {
    line(
      name = "StoreMicrophone",
      paths = arrayOf(
        "M12 3.2a3.1 3.1 0 0 1 3.1 3.1v5.2a3.1 3.1 0 0 1-6.2 0V6.3A3.1 3.1 0 0 1 12 3.2z",
        "M6.2 11.2a5.8 5.8 0 0 0 11.6 0",
        "M12 17v3.3",
        "M9.2 20.5h5.6",
      ),
    )
  }

}
