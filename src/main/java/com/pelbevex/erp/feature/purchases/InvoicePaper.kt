/*
 * Decides whether a camera frame shows a printed sheet, using only a luma lookup function and the
 * frame size. look shrinks the frame to a grid of block averages. brightRegion then picks the
 * largest solid bright patch as the page. printed measures ink, text lines and their vertical
 * spread inside that patch, and look turns those numbers into a Sheet or a Miss. Nothing is kept
 * between calls.
 */
package com.pelbevex.erp.feature.purchases

/**
 * Is this frame a sheet of paper carrying print? Pure helpers over a raw luma buffer.
 * A page is judged by two measurements: it is lighter than the rest of the frame,
 * and there is print on it.
 */
object InvoicePaper {

    /**
     * Edges are fractions of the frame (0..1), with right and bottom exclusive, so share is the
     * fraction of the frame the sheet covers.
     */
    data class Sheet(val left: Float, val top: Float, val right: Float, val bottom: Float, val lines: Int, val ink: Float) {
        val share: Float get() = (right - left) * (bottom - top)
    }

    /** Why a frame was not accepted as a printed sheet. */
    enum class Miss { NoPaper, NoText }

    /** One look at the frame: the sheet it found, and, when there was no sheet, why. */
    data class Look(val sheet: Sheet?, val miss: Miss?)

    /**
     * luma is called with y * stride + x, so stride must be the row pitch of the caller's buffer.
     */
    fun look(luma: (Int) -> Int, w: Int, h: Int, stride: Int = w): Look {
        if (w < 32 || h < 32) return Look(null, Miss.NoPaper)
        // Work on a small grid of 240 columns.
        val gw = 240
        /**
         * Grid height keeps the frame's aspect ratio. For a 1920×1080 frame, 240 * 1080 / 1920 =
         * 135 rows.
         */
        val gh = maxOf(32, (gw.toLong() * h / w).toInt())
        val g = IntArray(gw * gh)
        /**
         * Block size in source pixels. The 1920×1080 example gives 8×8 blocks, stepped by 2, so
         * 4×4 = 16 samples are averaged per cell.
         */
        val bx = maxOf(1, w / gw)
        val by = maxOf(1, h / gh)
        // Average several samples across each block rather than just one pixel.
        val stepX = maxOf(1, bx / 3)
        val stepY = maxOf(1, by / 3)
        for (gy in 0 until gh) for (gx in 0 until gw) {
            val x0 = gx * w / gw
            val y0 = gy * h / gh
            var sum = 0; var n = 0
            var y = y0; while (y < minOf(h, y0 + by)) { var x = x0; while (x < minOf(w, x0 + bx)) { sum += luma(y * stride + x); n++; x += stepX }; y += stepY }
            // The n == 0 guard covers cells whose block starts at or past the frame edge.
            g[gy * gw + gx] = if (n == 0) 0 else sum / n
        }

        val paper = brightRegion(g, gw, gh) ?: return Look(null, Miss.NoPaper)
        val (l, t, r, b) = paper
        val (lines, ink, coverage) = printed(g, gw, gh, l, t, r, b)
        /**
         * The box from brightRegion is inclusive, so r + 1 and b + 1 turn it into exclusive
         * fractional edges.
         */
        val sheet = Sheet(l.toFloat() / gw, t.toFloat() / gh, (r + 1).toFloat() / gw, (b + 1).toFloat() / gh, lines, ink)
        // Enough text: a number of lines scaled to the sheet's own height, a plausible
        // share of ink, and lines spread over at least a quarter of the sheet.
        val height = b - t + 1
        /**
         * With a grid about 135 rows tall, height / 40 stays below 4, so the floor of 4 lines
         * usually decides.
         */
        val hasText = lines >= maxOf(4, height / 40) && ink in 0.008f..0.32f && coverage >= 0.25f
        return if (hasText) Look(sheet, null) else Look(null, Miss.NoText)
    }

    /** Otsu threshold over the grid, gaps in the bright mask closed, then the largest
     *  connected bright region. Returns its bounding box as [left, top, right, bottom],
     *  or null when no region stands out as paper. */
    private fun brightRegion(g: IntArray, gw: Int, gh: Int): IntArray? {
        // Builds a histogram of the grid, then chooses the Otsu threshold: the level t that
        // maximises wB · wF · (meanB − meanF)², where B holds values ≤ t and F holds the rest.
        val n = gw * gh
        val hist = IntArray(256)
        for (v in g) hist[v.coerceIn(0, 255)]++
        var sum = 0.0
        for (i in 0..255) sum += i * hist[i]
        var sumB = 0.0; var wB = 0; var best = 0.0; var thr = 128
        for (t in 0..255) {
            wB += hist[t]; if (wB == 0) continue
            // Once every cell is at or below t, there is no foreground left and no higher t can
            // score.
            val wF = n - wB; if (wF == 0) break
            sumB += t * hist[t]
            val between = wB.toDouble() * wF * (sumB / wB - (sum - sumB) / wF).let { d -> d * d }
            if (between > best) { best = between; thr = t }
        }

        // Is there a page in frame at all? A frame of nearly one brightness has no
        // region worth calling paper.
        val mean = sum / n
        var variance = 0.0
        for (v in g) variance += (v - mean) * (v - mean)
        // A variance of 120 is a standard deviation of about 11 grey levels.
        if (variance / n < 120.0) return null
        val bright = BooleanArray(n) { g[it] > thr }
        // Printed text punches holes in the page, which would split it in pieces.
        // So join the pieces before looking for regions.
        val b = closeGaps(bright, gw, gh, k = 2)
        val seen = BooleanArray(n)
        // Each cell is pushed once, since seen is set on push. The stack therefore never holds
        // more than n entries.
        val stack = IntArray(n)
        var box = intArrayOf(0, 0, 0, 0)
        var bestArea = 0
        for (s in 0 until n) {
            if (seen[s] || !b[s]) continue
            var top = 0; stack[top++] = s; seen[s] = true
            var area = 0; var l = gw; var t = gh; var r = 0; var bt = 0
            // A 4-connected flood fill that tracks the area and bounding box of each bright
            // component.
            while (top > 0) {
                val p = stack[--top]; area++
                val px = p % gw; val py = p / gw
                if (px < l) l = px; if (px > r) r = px
                if (py < t) t = py; if (py > bt) bt = py
                if (px > 0 && !seen[p - 1] && b[p - 1]) { seen[p - 1] = true; stack[top++] = p - 1 }
                if (px < gw - 1 && !seen[p + 1] && b[p + 1]) { seen[p + 1] = true; stack[top++] = p + 1 }
                if (py > 0 && !seen[p - gw] && b[p - gw]) { seen[p - gw] = true; stack[top++] = p - gw }
                if (py < gh - 1 && !seen[p + gw] && b[p + gw]) { seen[p + gw] = true; stack[top++] = p + gw }
            }
            // Strict greater-than keeps the first component found when two have equal area.
            if (area > bestArea) { bestArea = area; box = intArrayOf(l, t, r, bt) }
        }
        val boxArea = (box[2] - box[0] + 1) * (box[3] - box[1] + 1)
        // A paper is a substantial, solid patch. Reject regions that are too small a
        // share of the frame or fill too little of their own bounding box.
        if (bestArea / n.toFloat() < 0.08f || bestArea / boxArea.toFloat() < 0.6f) return null

        // The region must span a fair part of the frame in both directions and, unless
        // it nearly fills the frame, be clearly brighter than what lies outside its box.
        if (box[2] - box[0] < gw / 5 || box[3] - box[1] < gh / 6) return null
        if (bestArea / n.toFloat() < 0.85f) {
            var inSum = 0L; var inN = 0; var outSum = 0L; var outN = 0
            for (y in 0 until gh) for (x in 0 until gw) {
                // The raw bright mask is used here, not the closed one. Dark print inside the box
                // counts toward neither average.
                val inRegion = x in box[0]..box[2] && y in box[1]..box[3] && bright[y * gw + x]
                when {
                    inRegion -> { inSum += g[y * gw + x]; inN++ }
                    x !in box[0]..box[2] || y !in box[1]..box[3] -> { outSum += g[y * gw + x]; outN++ }
                }
            }
            // The page must average at least 22 levels brighter than everything outside its box.
            // When the box covers the whole grid, outN is 0 and the contrast test is skipped.
            if (inN == 0 || outN > 0 && inSum.toDouble() / inN - outSum.toDouble() / outN < 22.0) return null
        }
        return box
    }

    private fun closeGaps(src: BooleanArray, gw: Int, gh: Int, k: Int): BooleanArray {
        // Uses a square window of side 2k + 1, clamped at the grid edges so border cells repeat.
        // Dilation turns on if any window cell is on, and erosion turns off if any is off.
        fun pass(a: BooleanArray, dilate: Boolean): BooleanArray {
            val out = BooleanArray(a.size)
            for (i in a.indices) {
                val x = i % gw; val y = i / gw
                var v = !dilate
                for (dy in -k..k) for (dx in -k..k) {
                    val nx = (x + dx).coerceIn(0, gw - 1); val ny = (y + dy).coerceIn(0, gh - 1)
                    if (dilate) { if (a[ny * gw + nx]) { v = true; break } }
                    else if (!a[ny * gw + nx]) { v = false; break }
                }
                out[i] = v
            }
            return out
        }
        // A dilate and an erode back to back fill the holes and leave the page alone.
        return pass(pass(src, true), false)
    }

    /** How much of the page in frame is print. Returns the number of text lines, the
     *  share of the page the ink covers, and the fraction of its height between the
     *  first and last text line. */
    private fun printed(g: IntArray, gw: Int, gh: Int, l0: Int, t0: Int, r0: Int, b0: Int): Triple<Int, Float, Float> {
        // Work inside a margin of a twenty-fifth of the region on each side, so its
        // edges are not counted as print.
        val mx = maxOf(1, (r0 - l0) / 25); val my = maxOf(1, (b0 - t0) / 25)
        // For a region 200 cells wide, mx = 8.
        val l = l0 + mx; val r = r0 - mx; val t = t0 + my; val b = b0 - my
        // An inner area this small reports no lines, which look then treats as NoText.
        if (r - l < 8 || b - t < 8) return Triple(0, 0f, 0f)
        // Builds a summed-area table with one extra row and column of zeros. Entry (y+1, x+1)
        // holds the sum of all cells above and to the left, inclusive.
        val sum = LongArray((gw + 1) * (gh + 1))
        for (y in 0 until gh) {
            var row = 0L
            for (x in 0 until gw) {
                row += g[y * gw + x]
                sum[(y + 1) * (gw + 1) + x + 1] = sum[y * (gw + 1) + x + 1] + row
            }
        }
        // Mean of the inclusive window clipped to the grid, taken from four table lookups.
        fun box(x0: Int, y0: Int, x1: Int, y1: Int): Double {
            val xa = maxOf(0, x0); val ya = maxOf(0, y0)
            val xb = minOf(gw, x1 + 1); val yb = minOf(gh, y1 + 1)
            return (sum[yb * (gw + 1) + xb] - sum[ya * (gw + 1) + xb] -
                sum[yb * (gw + 1) + xa] + sum[ya * (gw + 1) + xa]).toDouble() / ((yb - ya) * (xb - xa))
        }

        // rad = 4 compares each cell with the mean of its 9×9 neighbourhood.
        val rad = 4
        var ink = 0; var area = 0
        val rowInk = IntArray(b - t + 1)
        val rowRuns = IntArray(b - t + 1) // separate runs of ink in each row
        for (y in t..b) {
            var before = false
            for (x in l..r) {
                val v = g[y * gw + x]
                area++
                // Ink is measured against the local tone of the page rather than a fixed level.
                val marked = v < 0.86 * box(x - rad, y - rad, x + rad, y + rad) && box(x - rad, y - rad, x + rad, y + rad) - v > 12
                // A new run starts whenever a marked cell follows an unmarked one, so rowRuns
                // counts separate stretches of ink.
                if (marked) { ink++; rowInk[y - t]++; if (!before) rowRuns[y - t]++ }
                before = marked
            }
        }
        var lines = 0; var inLine = false
        var first = -1; var last = -1
        val width = r - l + 1
        // Consecutive text rows form one line, and lines counts each start of such a block.
        for (i in rowInk.indices) {
            // A row counts as text when it has enough ink in at least three separate runs.
            val marked = rowInk[i] >= maxOf(3, width / 30) && rowRuns[i] >= 3
            if (marked && !inLine) { lines++; if (first < 0) first = i }
            if (marked) last = i
            inLine = marked
        }
        // If text rows span rows 10 to 89 of 100, coverage is 80 / 100 = 0.8.
        val coverage = if (first < 0) 0f else (last - first + 1).toFloat() / rowInk.size
        // The ink share is the fraction of inner cells marked, with area floored at 1.
        return Triple(lines, ink / maxOf(1, area).toFloat(), coverage)
    }
}
