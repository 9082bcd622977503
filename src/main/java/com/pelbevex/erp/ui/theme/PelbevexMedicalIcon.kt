/*
 * Draws a filled crescent as a single closed path on a 24-unit viewport, built once on first
 * access.
 */
package com.pelbevex.erp.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

val MedicalCrescentIcon: ImageVector by lazy {
    ImageVector.Builder(
        name = "MedicalCrescent",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f
    ).apply {
        path(fill = SolidColor(Color.Black)) {
            // Both arcs start and end at this point and at (19.56, 17.02), so the two horns of the
            // crescent meet there.
            moveTo(14.37f, 3.66f)
            // This traces the long way round a circle of radius 8.5 in the negative direction,
            // forming the outer edge.
            arcTo(
                horizontalEllipseRadius = 8.5f,
                verticalEllipseRadius = 8.5f,
                theta = 0f,
                isMoreThanHalf = true,
                isPositiveArc = false,
                x1 = 19.56f,
                y1 = 17.02f
            )
            // This returns along the long arc of a smaller circle of radius 7.2 in the positive
            // direction. The filled area is therefore the sliver between the two curves.
            arcTo(
                horizontalEllipseRadius = 7.2f,
                verticalEllipseRadius = 7.2f,
                theta = 0f,
                isMoreThanHalf = true,
                isPositiveArc = true,
                x1 = 14.37f,
                y1 = 3.66f
            )
            close()
        }
    }.build()
}
