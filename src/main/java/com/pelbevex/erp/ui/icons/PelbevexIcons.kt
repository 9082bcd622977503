/*
 * Builds the app's custom vector icons, each created once on first read. Every icon is described
 * as a list of triples (path data, fill alpha, even-odd flag). The private icon helper turns that
 * list into a 24 by 24 dp ImageVector with a 24-unit viewport. It adds one black-filled path per
 * triple, in list order, so later triples paint over earlier ones. Opacity is varied only through
 * the alpha in each triple.
 */
package com.pelbevex.erp.ui.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * Each icon property is delegated to lazy, so the path strings are parsed by the first caller and
 * every later read returns the same ImageVector instance.
 */
object PelbevexIcons {
    /**
     * The first triple is a back sheet at 0.5 alpha and non-zero fill. The second is the front
     * card at full alpha, whose outer rounded rectangle is followed by nine small rounded cells.
     * Even-odd fill turns those cells into holes. Cells start at x 4.55, 8.55 and 12.55 (step 4.0)
     * and at y 11.0, 14.3 and 17.6 (step 3.3). Each cell spans 0.45 + 2.5 + 0.45 = 3.4 units wide
     * and 0.45 + 1.6 + 0.45 = 2.5 units tall.
     */
    val Workbooks: ImageVector by lazy {
        icon(
            name = "PelbevexWorkbooks",
            Triple(
                "M9.5 2h9a3 3 0 0 1 3 3v9.5a3 3 0 0 1-3 3h-.2V5.2H6.5V5a3 3 0 0 1 3-3z",
                0.5f,
                false
            ),
            Triple(
                "M5.5 6h9a3 3 0 0 1 3 3v10a3 3 0 0 1 -3 3h-9a3 3 0 0 1 -3 -3v-10a3 3 0 0 1 3 -3z" +
                    "M4.55 11.0h2.5a0.45 0.45 0 0 1 0.45 0.45v1.6a0.45 0.45 0 0 1 -0.45 0.45h-2.5a0.45 0.45 0 0 1 -0.45 -0.45v-1.6a0.45 0.45 0 0 1 0.45 -0.45z" +
                    "M8.549999999999999 11.0h2.5a0.45 0.45 0 0 1 0.45 0.45v1.6a0.45 0.45 0 0 1 -0.45 0.45h-2.5a0.45 0.45 0 0 1 -0.45 -0.45v-1.6a0.45 0.45 0 0 1 0.45 -0.45z" +
                    "M12.549999999999999 11.0h2.5a0.45 0.45 0 0 1 0.45 0.45v1.6a0.45 0.45 0 0 1 -0.45 0.45h-2.5a0.45 0.45 0 0 1 -0.45 -0.45v-1.6a0.45 0.45 0 0 1 0.45 -0.45z" +
                    "M4.55 14.3h2.5a0.45 0.45 0 0 1 0.45 0.45v1.6a0.45 0.45 0 0 1 -0.45 0.45h-2.5a0.45 0.45 0 0 1 -0.45 -0.45v-1.6a0.45 0.45 0 0 1 0.45 -0.45z" +
                    "M8.549999999999999 14.3h2.5a0.45 0.45 0 0 1 0.45 0.45v1.6a0.45 0.45 0 0 1 -0.45 0.45h-2.5a0.45 0.45 0 0 1 -0.45 -0.45v-1.6a0.45 0.45 0 0 1 0.45 -0.45z" +
                    "M12.549999999999999 14.3h2.5a0.45 0.45 0 0 1 0.45 0.45v1.6a0.45 0.45 0 0 1 -0.45 0.45h-2.5a0.45 0.45 0 0 1 -0.45 -0.45v-1.6a0.45 0.45 0 0 1 0.45 -0.45z" +
                    "M4.55 17.6h2.5a0.45 0.45 0 0 1 0.45 0.45v1.6a0.45 0.45 0 0 1 -0.45 0.45h-2.5a0.45 0.45 0 0 1 -0.45 -0.45v-1.6a0.45 0.45 0 0 1 0.45 -0.45z" +
                    "M8.549999999999999 17.6h2.5a0.45 0.45 0 0 1 0.45 0.45v1.6a0.45 0.45 0 0 1 -0.45 0.45h-2.5a0.45 0.45 0 0 1 -0.45 -0.45v-1.6a0.45 0.45 0 0 1 0.45 -0.45z" +
                    "M12.549999999999999 17.6h2.5a0.45 0.45 0 0 1 0.45 0.45v1.6a0.45 0.45 0 0 1 -0.45 0.45h-2.5a0.45 0.45 0 0 1 -0.45 -0.45v-1.6a0.45 0.45 0 0 1 0.45 -0.45z",
                1f,
                true
            )
        )
    }

    /**
     * The card path again holds an outer rounded rectangle plus a 3 by 3 grid of cells punched out
     * by even-odd fill. Columns are 4.3 units apart and rows 3.8 units apart. The last triple
     * repeats the centre cell's path with non-zero fill at 0.55 alpha, so that one hole is partly
     * filled in.
     */
    val Sheets: ImageVector by lazy {
        icon(
            name = "PelbevexSheets",
            Triple(
                "M6.1 3h11.8a3.6 3.6 0 0 1 3.6 3.6v10.8a3.6 3.6 0 0 1 -3.6 3.6h-11.8a3.6 3.6 0 0 1 -3.6 -3.6v-10.8a3.6 3.6 0 0 1 3.6 -3.6z" +
                    "M4.8 8.6h2.6a0.5 0.5 0 0 1 0.5 0.5v1.9a0.5 0.5 0 0 1 -0.5 0.5h-2.6a0.5 0.5 0 0 1 -0.5 -0.5v-1.9a0.5 0.5 0 0 1 0.5 -0.5z" +
                    "M9.1 8.6h2.6a0.5 0.5 0 0 1 0.5 0.5v1.9a0.5 0.5 0 0 1 -0.5 0.5h-2.6a0.5 0.5 0 0 1 -0.5 -0.5v-1.9a0.5 0.5 0 0 1 0.5 -0.5z" +
                    "M13.399999999999999 8.6h2.6a0.5 0.5 0 0 1 0.5 0.5v1.9a0.5 0.5 0 0 1 -0.5 0.5h-2.6a0.5 0.5 0 0 1 -0.5 -0.5v-1.9a0.5 0.5 0 0 1 0.5 -0.5z" +
                    "M4.8 12.399999999999999h2.6a0.5 0.5 0 0 1 0.5 0.5v1.9a0.5 0.5 0 0 1 -0.5 0.5h-2.6a0.5 0.5 0 0 1 -0.5 -0.5v-1.9a0.5 0.5 0 0 1 0.5 -0.5z" +
                    "M9.1 12.399999999999999h2.6a0.5 0.5 0 0 1 0.5 0.5v1.9a0.5 0.5 0 0 1 -0.5 0.5h-2.6a0.5 0.5 0 0 1 -0.5 -0.5v-1.9a0.5 0.5 0 0 1 0.5 -0.5z" +
                    "M13.399999999999999 12.399999999999999h2.6a0.5 0.5 0 0 1 0.5 0.5v1.9a0.5 0.5 0 0 1 -0.5 0.5h-2.6a0.5 0.5 0 0 1 -0.5 -0.5v-1.9a0.5 0.5 0 0 1 0.5 -0.5z" +
                    "M4.8 16.2h2.6a0.5 0.5 0 0 1 0.5 0.5v1.9a0.5 0.5 0 0 1 -0.5 0.5h-2.6a0.5 0.5 0 0 1 -0.5 -0.5v-1.9a0.5 0.5 0 0 1 0.5 -0.5z" +
                    "M9.1 16.2h2.6a0.5 0.5 0 0 1 0.5 0.5v1.9a0.5 0.5 0 0 1 -0.5 0.5h-2.6a0.5 0.5 0 0 1 -0.5 -0.5v-1.9a0.5 0.5 0 0 1 0.5 -0.5z" +
                    "M13.399999999999999 16.2h2.6a0.5 0.5 0 0 1 0.5 0.5v1.9a0.5 0.5 0 0 1 -0.5 0.5h-2.6a0.5 0.5 0 0 1 -0.5 -0.5v-1.9a0.5 0.5 0 0 1 0.5 -0.5z",
                1f,
                true
            ),
            Triple("M9.1 12.399999999999999h2.6a0.5 0.5 0 0 1 0.5 0.5v1.9a0.5 0.5 0 0 1 -0.5 0.5h-2.6a0.5 0.5 0 0 1 -0.5 -0.5v-1.9a0.5 0.5 0 0 1 0.5 -0.5z", 0.55f, false)
        )
    }

    /**
     * Even-odd fill of the outer and inner rounded rectangles leaves a frame. The arrow is a
     * separate full-alpha path whose tip sits at y 17.6, below its base at y 10, so it points down
     * into the frame.
     */
    val SheetImport: ImageVector by lazy {
        icon(
            name = "PelbevexSheetImport",
            Triple(
                "M6.1 3h11.8a3.6 3.6 0 0 1 3.6 3.6v10.8a3.6 3.6 0 0 1 -3.6 3.6h-11.8a3.6 3.6 0 0 1 -3.6 -3.6v-10.8a3.6 3.6 0 0 1 3.6 -3.6z" +
                    "M5.6 8.4h12.8a1.3 1.3 0 0 1 1.3 1.3v8.3a1.3 1.3 0 0 1 -1.3 1.3h-12.8a1.3 1.3 0 0 1 -1.3 -1.3v-8.3a1.3 1.3 0 0 1 1.3 -1.3z",
                1f,
                true
            ),
            Triple("M12 17.6l-3.6-3.7h2.3V10h2.6v3.9h2.3z", 1f, false)
        )
    }

    /**
     * This uses the same frame as SheetImport. Here the arrow tip is at y 9.9 and its shaft ends
     * at y 17.5, so the arrow points up.
     */
    val SheetExport: ImageVector by lazy {
        icon(
            name = "PelbevexSheetExport",
            Triple(
                "M6.1 3h11.8a3.6 3.6 0 0 1 3.6 3.6v10.8a3.6 3.6 0 0 1 -3.6 3.6h-11.8a3.6 3.6 0 0 1 -3.6 -3.6v-10.8a3.6 3.6 0 0 1 3.6 -3.6z" +
                    "M5.6 8.4h12.8a1.3 1.3 0 0 1 1.3 1.3v8.3a1.3 1.3 0 0 1 -1.3 1.3h-12.8a1.3 1.3 0 0 1 -1.3 -1.3v-8.3a1.3 1.3 0 0 1 1.3 -1.3z",
                1f,
                true
            ),
            Triple("M12 9.9l3.6 3.7h-2.3v3.9h-2.6v-3.9H8.4z", 1f, false)
        )
    }

    /**
     * The order of parts is the draw order. With no parts, the result is an ImageVector that has
     * no paths.
     */
    private fun icon(name: String, vararg parts: Triple<String, Float, Boolean>): ImageVector {
        val builder = ImageVector.Builder(
            name = name,
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        )
        // Every subpath is traced clockwise, so with NonZero the inner cells would add to the
        // winding count and be filled solid. EvenOdd is what leaves them open.
        parts.forEach { (pathData, alpha, evenOdd) ->
            builder.addPath(
                pathData = addPathNodes(pathData),
                fill = SolidColor(Color.Black),
                fillAlpha = alpha,
                pathFillType = if (evenOdd) PathFillType.EvenOdd else PathFillType.NonZero
            )
        }
        return builder.build()
    }
}
