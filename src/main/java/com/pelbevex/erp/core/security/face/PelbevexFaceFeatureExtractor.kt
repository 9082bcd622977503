/*
 * Turns a camera frame and a detected face rectangle into a fixed 4352-float descriptor, and
 * compares descriptors. The luma plane is copied, rotated upright, cropped around the padded face
 * box, resampled to 96×96 and contrast-normalised. Then 16 local-binary-pattern histograms and a
 * 16×16 grid of standardised block intensities are concatenated and L2-normalised. average merges
 * samples into one template, and similarity scores two descriptors in [0, 1]. The object holds no
 * state.
 */
package com.pelbevex.erp.core.security.face

import android.graphics.Rect
import androidx.camera.core.ImageProxy
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

object PelbevexFaceFeatureExtractor {

    /**
     * Equals LBP_SIZE (4×4×256 = 4096) plus INTENSITY_SIZE (16×16 = 256), and extract fills
     * exactly this many values.
     */
    const val VECTOR_SIZE = 4352

    private const val TARGET = 96
    private const val GRID = 4
    private const val LBP_BINS = 256
    private const val LBP_SIZE = GRID * GRID * LBP_BINS
    private const val LOW = 16
    private const val INTENSITY_SIZE = LOW * LOW

    private data class GrayImage(
        val width: Int,
        val height: Int,
        val data: ByteArray
    )

    fun extract(image: ImageProxy, faceBox: Rect): FloatArray? {
        val upright = image.uprightLuma() ?: return null
        val width = upright.width
        val height = upright.height
        /**
         * Frames under 80 pixels on either side, crops under 56 pixels, and crops covering less
         * than 5.5% of the frame return null. For example, a 640×480 frame needs a crop of at
         * least 16,896 pixels, roughly 130×130.
         */
        if (width < 80 || height < 80) return null

        val crop = faceBox.expand(width, height)
        if (crop.width() < 56 || crop.height() < 56) return null
        if ((crop.width().toLong() * crop.height()).toDouble() / (width.toLong() * height) < 0.055) return null

        val gray = resizeCrop(upright.data, width, crop, TARGET, TARGET)
        normalizeContrast(gray)

        val vector = FloatArray(VECTOR_SIZE)
        fillLbp(gray, vector)
        fillIntensity(gray, vector, LBP_SIZE)
        normalizeVector(vector)
        return vector
    }

    /**
     * Samples of the wrong size are dropped. The element-wise mean is rescaled to unit length so
     * it compares like a single extract result, and null means no usable sample was given.
     */
    fun average(samples: List<FloatArray>): FloatArray? {
        val clean = samples.filter { it.size == VECTOR_SIZE }
        if (clean.isEmpty()) return null
        val mean = FloatArray(VECTOR_SIZE)
        for (sample in clean) for (i in mean.indices) mean[i] += sample[i]
        val factor = 1f / clean.size
        for (i in mean.indices) mean[i] *= factor
        normalizeVector(mean)
        return mean
    }

    fun similarity(a: FloatArray, b: FloatArray): Float {
        if (a.size != VECTOR_SIZE || b.size != VECTOR_SIZE) return 0f
        val lbp = cosine(a, b, 0, LBP_SIZE)
        val intensity = cosine(a, b, LBP_SIZE, VECTOR_SIZE)
        // The intensity cosine in [-1, 1] is mapped to [0, 1]. The LBP cosine is already
        // non-negative because histogram counts never are negative.
        val intensityScore = ((intensity + 1f) * 0.5f)
        return (lbp * 0.82f + intensityScore * 0.18f).coerceIn(0f, 1f)
    }

    private fun ImageProxy.uprightLuma(): GrayImage? {
        val plane = planes.firstOrNull() ?: return null
        val w = width
        val h = height
        // duplicate shares the content but has its own position and limit. Reads use absolute
        // indices built from the row and pixel strides, and a frame whose strides would run past
        // the limit yields null.
        val buffer = plane.buffer.duplicate()
        val rowStride = plane.rowStride
        val pixelStride = plane.pixelStride
        val raw = ByteArray(w * h)

        for (y in 0 until h) {
            val rowStart = y * rowStride
            for (x in 0 until w) {
                val src = rowStart + x * pixelStride
                if (src >= buffer.limit()) return null
                raw[y * w + x] = buffer.get(src)
            }
        }

        // Brings negative or oversized rotations into 0..359, so -90 becomes 270; any value that
        // is not a multiple of 90 stays unrotated.
        return when ((imageInfo.rotationDegrees % 360 + 360) % 360) {
            90 -> rotate90(raw, w, h)
            180 -> rotate180(raw, w, h)
            270 -> rotate270(raw, w, h)
            else -> GrayImage(w, h, raw)
        }
    }

    /**
     * Rotates clockwise: source pixel (x, y) lands at row x, column height-1-y of a height-wide
     * output, so width and height swap.
     */
    private fun rotate90(src: ByteArray, width: Int, height: Int): GrayImage {
        val out = ByteArray(src.size)
        val outWidth = height
        for (y in 0 until height) {
            for (x in 0 until width) {
                out[x * outWidth + (height - 1 - y)] = src[y * width + x]
            }
        }
        return GrayImage(height, width, out)
    }

    private fun rotate180(src: ByteArray, width: Int, height: Int): GrayImage {
        val out = ByteArray(src.size)
        for (i in src.indices) out[out.lastIndex - i] = src[i]
        return GrayImage(width, height, out)
    }

    /**
     * Rotates counter-clockwise: source pixel (x, y) goes to row width-1-x, column y.
     */
    private fun rotate270(src: ByteArray, width: Int, height: Int): GrayImage {
        val out = ByteArray(src.size)
        val outWidth = height
        for (y in 0 until height) {
            for (x in 0 until width) {
                out[(width - 1 - x) * outWidth + y] = src[y * width + x]
            }
        }
        return GrayImage(height, width, out)
    }

    /**
     * Pads 12% of the width on each side, 10% of the height above and 8% below, then clamps to the
     * frame. A 200×200 box at left 100, top 100 becomes 76, 80, 324, 316.
     */
    private fun Rect.expand(width: Int, height: Int): Rect {
        val padX = (width() * 0.12f).toInt()
        val padTop = (height() * 0.10f).toInt()
        val padBottom = (height() * 0.08f).toInt()
        return Rect(
            max(0, left - padX),
            max(0, top - padTop),
            min(width, right + padX),
            min(height, bottom + padBottom)
        )
    }

    private fun resizeCrop(src: ByteArray, srcWidth: Int, rect: Rect, outW: Int, outH: Int): FloatArray {
        val dst = FloatArray(outW * outH)
        val cropW = rect.width().coerceAtLeast(1)
        val cropH = rect.height().coerceAtLeast(1)
        for (y in 0 until outH) {
            // Nearest-neighbour sampling at the centre of each output cell; with a 192-pixel crop,
            // output column 0 reads crop offset 1 (0.5×192/96).
            val sy = rect.top + ((y + 0.5f) * cropH / outH).toInt().coerceIn(0, cropH - 1)
            for (x in 0 until outW) {
                val sx = rect.left + ((x + 0.5f) * cropW / outW).toInt().coerceIn(0, cropW - 1)
                dst[y * outW + x] = (src[sy * srcWidth + sx].toInt() and 0xFF).toFloat()
            }
        }
        return dst
    }

    private fun normalizeContrast(values: FloatArray) {
        var mean = 0f
        for (v in values) mean += v
        mean /= values.size
        var variance = 0f
        for (v in values) {
            val d = v - mean
            variance += d * d
        }
        // Stretches the values to mean 128 and standard deviation 42, clamped to 0..255. The floor
        // of 18 stops nearly flat crops from amplifying noise.
        val std = sqrt(variance / values.size).coerceAtLeast(18f)
        for (i in values.indices) {
            values[i] = (((values[i] - mean) / std) * 42f + 128f).coerceIn(0f, 255f)
        }
    }

    private fun fillLbp(gray: FloatArray, out: FloatArray) {
        val cell = TARGET / GRID
        for (y in 1 until TARGET - 1) {
            for (x in 1 until TARGET - 1) {
                val c = gray[y * TARGET + x]
                var code = 0
                // Bits run clockwise from the top-left neighbour and are set when that neighbour
                // is at least as bright as the centre, giving a code of 0..255 that indexes the
                // bin.
                if (gray[(y - 1) * TARGET + (x - 1)] >= c) code = code or 1
                if (gray[(y - 1) * TARGET + x] >= c) code = code or (1 shl 1)
                if (gray[(y - 1) * TARGET + (x + 1)] >= c) code = code or (1 shl 2)
                if (gray[y * TARGET + (x + 1)] >= c) code = code or (1 shl 3)
                if (gray[(y + 1) * TARGET + (x + 1)] >= c) code = code or (1 shl 4)
                if (gray[(y + 1) * TARGET + x] >= c) code = code or (1 shl 5)
                if (gray[(y + 1) * TARGET + (x - 1)] >= c) code = code or (1 shl 6)
                if (gray[y * TARGET + (x - 1)] >= c) code = code or (1 shl 7)

                val gx = (x / cell).coerceIn(0, GRID - 1)
                val gy = (y / cell).coerceIn(0, GRID - 1)
                out[(gy * GRID + gx) * LBP_BINS + code] += 1f
            }
        }

        for (block in 0 until GRID * GRID) {
            val start = block * LBP_BINS
            var sum = 0f
            for (i in 0 until LBP_BINS) sum += out[start + i]
            // Border pixels are skipped, so edge cells get fewer codes; scaling each histogram to
            // sum 1 makes every cell weigh the same.
            if (sum > 0f) for (i in 0 until LBP_BINS) out[start + i] /= sum
        }
    }

    private fun fillIntensity(gray: FloatArray, out: FloatArray, offset: Int) {
        // 96/16 gives 6×6-pixel blocks. Their means are standardised across all 256 blocks and
        // clamped to ±3, so this part reflects relative shading rather than overall brightness.
        val cell = TARGET / LOW
        val values = FloatArray(LOW * LOW)
        var mean = 0f
        for (gy in 0 until LOW) {
            for (gx in 0 until LOW) {
                var sum = 0f
                var count = 0
                for (y in gy * cell until min(TARGET, (gy + 1) * cell)) {
                    for (x in gx * cell until min(TARGET, (gx + 1) * cell)) {
                        sum += gray[y * TARGET + x]
                        count++
                    }
                }
                val v = if (count == 0) 0f else sum / count
                values[gy * LOW + gx] = v
                mean += v
            }
        }
        mean /= values.size
        var variance = 0f
        for (v in values) {
            val d = v - mean
            variance += d * d
        }
        val std = sqrt(variance / values.size).coerceAtLeast(1f)
        for (i in values.indices) out[offset + i] = ((values[i] - mean) / std).coerceIn(-3f, 3f)
    }

    private fun normalizeVector(v: FloatArray) {
        var sum = 0.0
        for (x in v) sum += x.toDouble() * x
        // The 1e-6 floor keeps an all-zero vector from dividing by zero.
        val norm = sqrt(sum).toFloat().coerceAtLeast(1e-6f)
        for (i in v.indices) v[i] /= norm
    }

    private fun cosine(a: FloatArray, b: FloatArray, from: Int, until: Int): Float {
        var dot = 0.0
        var na = 0.0
        var nb = 0.0
        for (i in from until until) {
            val av = a[i].toDouble()
            val bv = b[i].toDouble()
            dot += av * bv
            na += av * av
            nb += bv * bv
        }
        if (na <= 1e-12 || nb <= 1e-12) return 0f
        return (dot / sqrt(na * nb)).toFloat().coerceIn(-1f, 1f)
    }
}
