/*
 * Turns app icons into fixed 192-pixel square bitmaps for Compose tiles. For most apps it first
 * draws the installed package's own launcher icon. If that lookup or drawing throws, it falls back
 * to layersIcon, which renders a bundled drawable oversized, center-crops it and clips it to a
 * rounded square. storeIcon builds an icon from saved settings instead: it paints a background,
 * then either an image or a letter, and ends with the same rounding. The public methods return
 * null rather than throwing when every path fails.
 */
package com.pelbevex.erp.feature.apps

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.content.ContextCompat
import androidx.core.graphics.createBitmap
import com.pelbevex.erp.R
import org.json.JSONObject

/** Renders app icons into the 192×192 bitmaps the app tiles draw. */
object AppIconRender {

    /**
     * Every bitmap built here is this wide and high, and both the crop in layersIcon and the mask
     * in rounded are derived from it, so changing it rescales all tiles.
     */
    private const val SIZE = 192
    const val SCHOOL_PACKAGE = "com.pelbevex.school"
    const val ENERGY_PACKAGE = "com.pelbevex.energy"
    const val EMPLOYEES_PACKAGE = "com.pelbevex.employees"
    const val AFYA_PACKAGE = "com.pelbevex.afya"
    const val TRANSPORT_PACKAGE = "com.pelbevex.transport"
    const val SENDER_PACKAGE = "com.pelbevex.sender"

    /** Draws the school app's own launcher icon, falling back to its bundled drawable. */
    fun schoolIcon(context: Context): ImageBitmap? = runCatching {
        // getApplicationIcon throws NameNotFoundException when the package is not installed;
        // runCatching turns that into null, so the elvis falls through to the bundled drawable.
        val drawable = context.packageManager.getApplicationIcon(SCHOOL_PACKAGE)
        val bitmap = createBitmap(SIZE, SIZE)
        // Without setBounds the drawable draws into whatever bounds it already has rather than the
        // full square, which can leave the bitmap blank or partly filled.
        drawable.setBounds(0, 0, SIZE, SIZE)
        drawable.draw(android.graphics.Canvas(bitmap))
        bitmap.asImageBitmap()
    }.getOrNull() ?: layersIcon(context, R.drawable.pelbevex_school_icon)

    /** Draws the energy app's own launcher icon (package com.pelbevex.energy). */
    fun energyIcon(context: Context): ImageBitmap? = runCatching {
        val drawable = context.packageManager.getApplicationIcon(ENERGY_PACKAGE)
        val bitmap = createBitmap(SIZE, SIZE)
        drawable.setBounds(0, 0, SIZE, SIZE)
        drawable.draw(android.graphics.Canvas(bitmap))
        bitmap.asImageBitmap()
    }.getOrNull() ?: layersIcon(context, R.drawable.pelbevex_energy_icon)

    /** Sender ships as raw vector layers, so it's composited like the store fallback. */
    fun senderIcon(context: Context): ImageBitmap? =
        layersIcon(context, R.drawable.pelbevex_sender_icon)

    /** Draws the employees app's own launcher icon (package com.pelbevex.employees). */
    fun employeesIcon(context: Context): ImageBitmap? = runCatching {
        val drawable = context.packageManager.getApplicationIcon(EMPLOYEES_PACKAGE)
        val bitmap = createBitmap(SIZE, SIZE)
        drawable.setBounds(0, 0, SIZE, SIZE)
        drawable.draw(android.graphics.Canvas(bitmap))
        bitmap.asImageBitmap()
    }.getOrNull() ?: layersIcon(context, R.drawable.pelbevex_employees_icon)

    /** Draws the Afya app's own launcher icon (package com.pelbevex.afya). */
    fun afyaIcon(context: Context): ImageBitmap? = runCatching {
        val drawable = context.packageManager.getApplicationIcon(AFYA_PACKAGE)
        val bitmap = createBitmap(SIZE, SIZE)
        drawable.setBounds(0, 0, SIZE, SIZE)
        drawable.draw(android.graphics.Canvas(bitmap))
        bitmap.asImageBitmap()
    }.getOrNull() ?: layersIcon(context, R.drawable.pelbevex_afya_icon)

    /**
     * Follows the same installed-icon-first, bundled-drawable-fallback path as the other per-app
     * methods, for the transport package.
     */
    fun transportIcon(context: Context): ImageBitmap? = runCatching {
        val drawable = context.packageManager.getApplicationIcon(TRANSPORT_PACKAGE)
        val bitmap = createBitmap(SIZE, SIZE)
        drawable.setBounds(0, 0, SIZE, SIZE)
        drawable.draw(android.graphics.Canvas(bitmap))
        bitmap.asImageBitmap()
    }.getOrNull() ?: layersIcon(context, R.drawable.pelbevex_transport_icon)

    /** Rasterizes a drawable (including adaptive-icon layers from a vector) and
     *  applies the artwork's rounding so it matches the neighbouring tiles. */
    private fun layersIcon(context: Context, res: Int): ImageBitmap? {
        return runCatching {
            // Render the vector larger, then center-crop to compensate for any
            // padding baked into the vector asset.
            val scale = 288
            // Because runCatching is inline, this return leaves layersIcon itself, so a missing
            // resource yields null without reaching the drawing steps.
            val drawable = ContextCompat.getDrawable(context, res) ?: return null
            val big = createBitmap(scale, scale)
            drawable.setBounds(0, 0, scale, scale)
            drawable.draw(android.graphics.Canvas(big))
            // With scale 288, (288 − 192) / 2 = 48, so the crop keeps pixels 48 to 240 on each
            // axis and trims one sixth of the scaled width from every edge.
            val offset = (scale - SIZE) / 2
            val cropped = Bitmap.createBitmap(big, offset, offset, SIZE, SIZE)
            rounded(cropped).asImageBitmap()
        }.getOrNull()
    }

    /** Sender's installed launcher icon, falling back to its drawable layers. */
    fun senderLauncherIcon(context: Context): ImageBitmap? = runCatching {
        val drawable = context.packageManager.getApplicationIcon(SENDER_PACKAGE)
        val bitmap = createBitmap(SIZE, SIZE)
        drawable.setBounds(0, 0, SIZE, SIZE)
        drawable.draw(android.graphics.Canvas(bitmap))
        bitmap.asImageBitmap()
    }.getOrNull() ?: senderIcon(context)

    /**
     * parseColor throws on blank or malformed text, so an empty or missing settings value always
     * resolves to the fallback.
     */
    private fun color(hex: String, fallback: Int): Int =
        runCatching { android.graphics.Color.parseColor(hex.trim()) }.getOrDefault(fallback)

    /**
     * Decodes everything after the first comma as Base64. A bad payload throws and becomes null.
     * decodeByteArray returns null for bytes it cannot read as an image, and either null leaves
     * storeIcon with no source.
     */
    private fun dataUrlBitmap(dataUrl: String) = runCatching {
        val bytes = android.util.Base64.decode(dataUrl.substringAfter(","), android.util.Base64.DEFAULT)
        android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }.getOrNull()

    /** The store tile's default icon, drawn from the bundled store drawable. */
    fun storeDefaultIcon(context: Context): ImageBitmap? = layersIcon(context, R.drawable.pelbevex_store_icon)

    /** Composites the store icon from the merchant's saved branding settings.
     *  "pelbevex" mode (also when no mode is set) renders storeDefaultIcon
     *  instead when a context is available. */
    fun storeIcon(settings: JSONObject?, logo: ImageBitmap?, storeName: String, primary: Int, context: Context? = null): ImageBitmap? = runCatching {
        // optString uses its default only when the key is absent, so ifBlank also maps an explicit
        // empty mode to "pelbevex"; null settings give "" and then "pelbevex".
        val mode = settings?.optString("mode", "pelbevex").orEmpty().ifBlank { "pelbevex" }
        // Without a context, "pelbevex" mode falls through: the when below picks no source, so a
        // letter is drawn.
        if (mode == "pelbevex" && context != null) return@runCatching storeDefaultIcon(context)
        val hasCustomBackground = settings != null
        // Any settings object, even {}, defaults the background to white; only null settings fall
        // back to the primary color.
        val background = color(settings?.optString("background").orEmpty(), if (hasCustomBackground) android.graphics.Color.WHITE else primary)
        // A stored 1.5 is clamped to 1.0 and 0.2 to 0.5.
        val scale = (settings?.optDouble("scale", 0.72) ?: 0.72).toFloat().coerceIn(0.5f, 1f)
        val source = when (mode) {
            "logo" -> logo?.asAndroidBitmap()
            "image" -> settings?.optString("imageDataUrl")?.takeIf { it.isNotBlank() }?.let(::dataUrlBitmap)
            else -> null
        }
        val result = createBitmap(SIZE, SIZE)
        val canvas = android.graphics.Canvas(result)
        canvas.drawColor(background)
        // At the default scale, 192 × 0.86 × 0.72 ≈ 118.9 px, the box the image or letter must
        // fit.
        val framePx = SIZE * 0.86f * scale
        if (source != null && source.width > 0 && source.height > 0) {
            // Taking the smaller ratio preserves aspect ratio. A 400×200 logo at default scale
            // gets fit ≈ 0.297, so it is drawn 118.9×59.4 with left ≈ 36.6 and top ≈ 66.3.
            val fit = minOf(framePx / source.width, framePx / source.height)
            val width = source.width * fit
            val height = source.height * fit
            val left = (SIZE - width) / 2f
            val top = (SIZE - height) / 2f
            val destination = android.graphics.RectF(left, top, left + width, top + height)
            val paint = android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG or android.graphics.Paint.ANTI_ALIAS_FLAG)
            canvas.drawBitmap(source, null, destination, paint)
        } else {
            // The saved letter is used first, then the store name's first character. At most two
            // characters are kept, and a bullet is drawn when both sources are blank.
            val letter = settings?.optString("letter").orEmpty().trim().ifBlank { storeName.trim().take(1) }.take(2).ifBlank { "•" }
            // A letter color equal to the background is replaced: by primary on white, otherwise
            // by white. So the default white letter on a white background becomes primary.
            val letterColor = color(settings?.optString("letterColor").orEmpty(), android.graphics.Color.WHITE).takeIf { it != background } ?: if (background == android.graphics.Color.WHITE) primary else android.graphics.Color.WHITE
            val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                color = letterColor
                typeface = android.graphics.Typeface.DEFAULT_BOLD
                textAlign = android.graphics.Paint.Align.CENTER
                // One letter at default scale gets 118.9 × 0.62 ≈ 73.7 px.
                textSize = framePx * if (letter.length > 1) 0.46f else 0.62f
            }
            val metrics = android.graphics.Rect()
            paint.getTextBounds(letter, 0, letter.length, metrics)
            // Text bounds are measured from the baseline, with the top negative, so subtracting
            // exactCenterY moves the baseline until the glyph's visual center sits at 96.
            canvas.drawText(letter, SIZE / 2f, SIZE / 2f - metrics.exactCenterY(), paint)
        }
        rounded(result).asImageBitmap()
    }.getOrNull()

    /** Clips a bitmap to the launcher's rounded-square artwork. */
    private fun rounded(source: Bitmap): Bitmap {
        val out = createBitmap(SIZE, SIZE)
        val canvas = android.graphics.Canvas(out)
        val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG or android.graphics.Paint.FILTER_BITMAP_FLAG)
        // The corner radius is 192 × 0.23 ≈ 44.2 px. This opaque shape becomes the mask for the
        // next draw.
        canvas.drawRoundRect(
            android.graphics.RectF(0f, 0f, SIZE.toFloat(), SIZE.toFloat()),
            SIZE * 0.23f, SIZE * 0.23f, paint,
        )
        // SRC_IN keeps source pixels only where the rounded rectangle was painted, so the corners
        // stay transparent.
        paint.xfermode = android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN)
        // The whole source is stretched to 192×192, so sources of any size are squeezed into the
        // mask.
        canvas.drawBitmap(source, Rect(0, 0, source.width, source.height), Rect(0, 0, SIZE, SIZE), paint)
        return out
    }
}
