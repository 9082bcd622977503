/*
 * Renders a set of fixed print templates onto a caller's Canvas, with every position and size
 * given as a fraction of the page width, height or their smaller side. front checks the template
 * kind, clamps the text scale and builds a Drawer. It then calls the one Drawer method that paints
 * that template from the JSON fields, and afterwards draws the decoded logo at a spot chosen per
 * kind. The Drawer keeps the canvas, page size, text scale and typeface callback for one render.
 * Its text helper is the single path for all lettering. The colour helpers blend, luminance and
 * deep pick readable tints and contrast colours from the brand colours.
 */
package com.pelbevex.erp.feature.design

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import java.time.Year
import java.time.YearMonth
import kotlin.math.cos
import kotlin.math.sin
import org.json.JSONObject

/**
 * قوالب مطبوعات خاصة تُرسم على Canvas بأبعاد الصفحة:
 * شهادة، ظرف، منيو، تقويم، منشور سوشيال، بطاقة هدايا، مستند محاسبي،
 * ترويسة مراسلات، بروشور، دعوة، وبانر.
 *
 * الخطوط تُمرَّر من المستدعي لكل دور نصّي.
 */
object PrintSpecial {

    /**
     * The only kinds front accepts. The kind "invoice" is routed to Drawer.document rather than a
     * method of the same name.
     */
    private val KINDS = setOf(
        "certificate", "envelope", "menu", "calendar", "social", "giftcard", "invoice",
        "letterhead", "brochure", "invitation", "banner"
    )

    /**
     * يرسم المطبوعة كاملة في حدود الصفحة [w]×[h] ثم الشعار إن وُجد.
     * [d] حقول الموديل (Brand/Product/Subtitle/BackText/Size/Contact/LogoData/TextScale).
     * يعيد false إن لم يكن [kind] من القوالب الخاصة.
     */
    fun front(
        c: Canvas,
        d: JSONObject,
        kind: String,
        w: Float,
        h: Float,
        primary: Int,
        secondary: Int,
        ink: Int,
        face: (role: String, heavy: Boolean) -> Typeface,
    ): Boolean {
        // An unknown kind returns false before anything is drawn, so the caller can fall back to
        // another renderer with the canvas untouched.
        if (kind !in KINDS) return false
        // A missing TextScale gives 1.0, and any value is clamped to 0.4..3, so a stored 5 renders
        // at 3. The scale multiplies text sizes only; shapes, lines and positions ignore it.
        val k = (d.optDouble("TextScale", 1.0)).toFloat().coerceIn(0.4f, 3f)
        val p = Drawer(c, w, h, k, face)
        // The logo is decoded before the template is painted but drawn only afterwards. The logo
        // therefore sits on top of the template's shapes and text. When decode returns null, the
        // logo step is skipped.
        val logo = DesignImages.decode(d.optString("LogoData"))
        when (kind) {
            "certificate" -> p.certificate(d, primary, secondary)
            "envelope" -> p.envelope(d, primary, secondary)
            "menu" -> p.menu(d, primary, secondary, ink)
            "calendar" -> p.calendar(d, primary, secondary, ink)
            "social" -> p.social(d, primary, secondary, ink)
            "giftcard" -> p.giftcard(d, primary, secondary, ink)
            "invoice" -> p.document(d, primary, secondary)
            "letterhead" -> p.letterhead(d, primary, secondary, ink)
            "brochure" -> p.brochure(d, primary, secondary, ink)
            "invitation" -> p.invitation(d, secondary, ink)
            "banner" -> p.banner(d, primary, secondary, ink)
        }
        // The arguments are fractions of the page matched to each layout's free area. Menu,
        // calendar and social share one top-corner placement. Moving a template's text without
        // moving its entry here can make the logo overlap it.
        if (logo != null) when (kind) {
            // موضع الشعار خاص بكل قالب.
            "certificate" -> DesignImages.drawFit(c, logo,
                w * 0.5f, h * 0.095f, w * 0.2f, minOf(w, h) * 0.08f)
            "envelope" -> DesignImages.drawFit(c, logo,
                w * 0.38f, h * 0.17f, w * 0.14f, minOf(w, h) * 0.2f)
            "menu" -> DesignImages.drawFit(c, logo,
                w * 0.88f, 0.05f * h + 0.06f * minOf(w, h), minOf(w, h) * 0.16f, minOf(w, h) * 0.1f)
            "calendar" -> DesignImages.drawFit(c, logo,
                w * 0.88f, 0.05f * h + 0.06f * minOf(w, h), minOf(w, h) * 0.16f, minOf(w, h) * 0.1f)
            "social" -> DesignImages.drawFit(c, logo,
                w * 0.88f, 0.05f * h + 0.06f * minOf(w, h), minOf(w, h) * 0.16f, minOf(w, h) * 0.1f)
            "giftcard" -> DesignImages.drawFit(c, logo,
                w * 0.14f, h * 0.16f, w * 0.18f, minOf(w, h) * 0.2f)
            "invoice" -> DesignImages.drawFit(c, logo, w * 0.16f, h * 0.075f, w * 0.20f, h * 0.07f)
            "letterhead" -> DesignImages.drawFit(c, logo, w * 0.17f, h * 0.07f, w * 0.20f, h * 0.07f)
            "brochure" -> DesignImages.drawFit(c, logo, 5f * w / 6f, h * 0.24f, w / 3f * 0.5f, minOf(w, h) * 0.18f)
            "invitation" -> DesignImages.drawFit(c, logo, w * 0.5f, h * 0.16f, w * 0.25f, minOf(w, h) * 0.1f)
            "banner" -> DesignImages.drawFit(c, logo, w * 0.5f, h * 0.06f, w * 0.5f, h * 0.07f)
        }
        // True means the kind was recognised and drawn, whether or not a logo was present.
        return true
    }

    /**
     * Linear interpolation per RGB channel: t = 0 returns a, t = 1 returns b. Alpha is not carried
     * over, and Color.rgb always yields an opaque colour. Worked example: blending black toward
     * white at 0.94 gives 255 × 0.94 = 239.7 per channel, truncated to 239.
     */
    private fun blend(a: Int, b: Int, t: Float): Int {
        // Each channel moves the fraction t of the way from a to b; toInt truncates rather than
        // rounds.
        val r = Color.red(a) + (Color.red(b) - Color.red(a)) * t
        val g = Color.green(a) + (Color.green(b) - Color.green(a)) * t
        val bl = Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t
        return Color.rgb(r.toInt(), g.toInt(), bl.toInt())
    }

    /**
     * Weighted brightness in 0..1, where white gives 1.0 and pure red gives 0.299. The templates
     * compare it against 0.55, 0.6 or 0.9 to choose dark or white text, or a darker substitute.
     */
    private fun luminance(c: Int): Float =
        (Color.red(c) * 0.299f + Color.green(c) * 0.587f + Color.blue(c) * 0.114f) / 255f

    /** الألوان الفاتحة تُعتَم لتبقى مقروءة على خلفية فاتحة. */
    private fun deep(c: Int): Int =
        if (luminance(c) > 0.55f) blend(c, Color.BLACK, 0.6f) else c

    /** أداة رسم نسبية للحجم: مقياس وحدي u = min(w,h). */
    private class Drawer(
        val c: Canvas,
        val w: Float,
        val h: Float,
        val k: Float,
        val face: (role: String, heavy: Boolean) -> Typeface,
    ) {
        /**
         * The unit u is the page's shorter side. Sizes in u keep shapes proportionate on both
         * portrait and landscape pages.
         */
        val u = minOf(w, h)

        /**
         * Fixed text colours used regardless of the brand colours, so body text stays legible on
         * the white or tinted areas.
         */
        private val dark = 0xFF1F2937.toInt()        // نص داكن
        private val mutedColor = 0xFF5F6368.toInt()  // نص خافت
        /**
         * Draws s inside a box of width maxW centred on (cx, cy), both horizontally and
         * vertically. Extra text is cut with an ellipsis after the given number of lines. Blank
         * text returns at once, which is why fields missing from the JSON simply leave their spot
         * empty, since optString returns an empty string. A box narrower than 4 px or a size below
         * 1 also returns at once; size is checked before it is multiplied by k.
         */
        fun text(s: String, cx: Float, cy: Float, maxW: Float, size: Float, color: Int, tf: Typeface, lines: Int = 2, align: Layout.Alignment = Layout.Alignment.ALIGN_CENTER) {
            if (s.isBlank() || maxW < 4f || size < 1f) return
            // A fresh paint per call keeps one caller's colour or typeface from leaking into the
            // next text.
            val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                textSize = size * k
                this.color = color
                typeface = tf
            }
            // The layout width must be a positive whole number of pixels, hence the truncation and
            // the floor of 1. Alignment works inside this box. ALIGN_NORMAL follows the paragraph
            // direction, so Arabic lines start at the box's right edge.
            val lay = StaticLayout.Builder.obtain(s, 0, s.length, paint, maxW.toInt().coerceAtLeast(1))
                .setAlignment(align)
                .setMaxLines(lines)
                .setEllipsize(TextUtils.TruncateAt.END)
                .setIncludePad(false)
                .build()
            // save/restore confines the translation to this one layout, so later drawing keeps
            // page coordinates.
            c.save()
            // Moves the origin to the box's top-left. Subtracting half the laid-out height centres
            // the text block, whether it wraps to one line or several, on cy.
            c.translate(cx - maxW / 2f, cy - lay.height / 2f)
            lay.draw(c)
            c.restore()
        }

        /**
         * Each call makes a new paint, so callers may safely modify the returned object, as the
         * dashed strokes do.
         */
        fun fill(color: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
        /**
         * Stroke widths below 1 px are raised to 1, so hairlines computed from u on small pages
         * stay visible.
         */
        fun stroke(color: Int, width: Float) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            this.color = color
            strokeWidth = width.coerceAtLeast(1f)
        }

        // ── الشهادة: إطار مزدوج + وسام + خطوط التوقيع ─────────────────
        fun certificate(d: JSONObject, primary: Int, secondary: Int) {
            // A very pale tint of primary, 94% of the way to white, fills the whole page.
            c.drawColor(blend(primary, Color.WHITE, 0.94f))
            // إطار مزدوج
            c.drawRect(u * 0.035f, u * 0.035f, w - u * 0.035f, h - u * 0.035f,
                stroke(primary, u * 0.022f))
            // The inner frame is inset twice as far as the outer one. The corner ornaments below
            // are centred on its corners.
            c.drawRect(u * 0.07f, u * 0.07f, w - u * 0.07f, h - u * 0.07f,
                stroke(secondary, u * 0.006f))
            // زخارف الزوايا (دوائر متداخلة)
            for ((cx, cy) in listOf(
                u * 0.07f to u * 0.07f, w - u * 0.07f to u * 0.07f,
                u * 0.07f to h - u * 0.07f, w - u * 0.07f to h - u * 0.07f
            )) {
                // The larger secondary disc is drawn first, then the smaller primary disc on top,
                // giving a ring-and-dot badge at each corner.
                c.drawCircle(cx, cy, u * 0.03f, fill(secondary))
                c.drawCircle(cx, cy, u * 0.014f, fill(primary))
            }
            // العنوان العلوي
            text(d.optString("Brand"), w / 2f, h * 0.17f, w * 0.7f, u * 0.055f, deep(primary),
                face("brand", true), 1)
            // Product is the headline. It is the largest text on the certificate and is limited to
            // one line, so long titles are ellipsized rather than wrapped.
            text(d.optString("Product"), w / 2f, h * 0.30f, w * 0.80f, u * 0.110f, deep(primary),
                face("product", true), 1)
            // خط زخرفي
            c.drawLine(w * 0.38f, h * 0.38f, w * 0.62f, h * 0.38f, stroke(secondary, u * 0.006f))
            // The recipient lead-in and the signature/date captions are literal Arabic labels, not
            // taken from the JSON.
            text("تُمنح إلى", w / 2f, h * 0.44f, w * 0.5f, u * 0.04f, mutedColor,
                Typeface.DEFAULT, 1)
            // Subtitle appears as the recipient's name, directly under the lead-in label.
            text(d.optString("Subtitle"), w / 2f, h * 0.53f, w * 0.75f, u * 0.085f,
                deep(secondary), face("subtitle", true), 1)
            // نص التقدير
            text(d.optString("BackText"), w / 2f, h * 0.66f, w * 0.68f, u * 0.036f, dark,
                Typeface.DEFAULT, 3)
            // خط التوقيع + التاريخ
            val sigY = h * 0.82f
            // Two signature rules sit at the left and right quarters of the page. The centre is
            // left open for the seal drawn below them at nearly the same height.
            c.drawLine(w * 0.12f, sigY, w * 0.34f, sigY, stroke(mutedColor, u * 0.003f))
            c.drawLine(w * 0.66f, sigY, w * 0.88f, sigY, stroke(mutedColor, u * 0.003f))
            // The Size field is shown above the left rule, with the date caption under it. Contact
            // is shown under the right rule, below the signature caption.
            text(d.optString("Size"), w * 0.23f, sigY - u * 0.035f, w * 0.24f, u * 0.035f, dark,
                face("size", false), 1)
            text("التاريخ", w * 0.23f, sigY + u * 0.035f, w * 0.24f, u * 0.03f, mutedColor,
                Typeface.DEFAULT, 1)
            text("التوقيع", w * 0.77f, sigY - u * 0.035f, w * 0.24f, u * 0.03f, mutedColor,
                Typeface.DEFAULT, 1)
            text(d.optString("Contact"), w * 0.77f, sigY + u * 0.035f, w * 0.24f, u * 0.033f,
                dark, Typeface.DEFAULT_BOLD, 1)
            // الوسام (ختم نجمي بـ24 رأسًا)
            val sx = w / 2f
            // The seal is centred at 83% height, just below the signature rules at 82%, so it
            // straddles their level between them.
            val sy = h * 0.83f
            // With u = 1000 the seal's outer points reach 75 px and its inner notches 64.5 px.
            val r = u * 0.075f
            val seal = Path()
            // Twenty-four vertices spaced 15° apart alternate between the full radius and 86% of
            // it. This produces twelve shallow points rather than a smooth circle.
            for (i in 0 until 24) {
                val ang = i * 2 * Math.PI / 24
                val rr = if (i % 2 == 0) r else r * 0.86f
                val x = (rr * cos(ang)).toFloat() + sx
                val y = (rr * sin(ang)).toFloat() + sy
                // The path starts at the first vertex and connects each later one. close() then
                // joins the last back to the first.
                if (i == 0) seal.moveTo(x, y) else seal.lineTo(x, y)
            }
            seal.close()
            c.drawPath(seal, fill(secondary))
            // A ring at two-thirds of the radius, in a lighter tint of secondary, gives the seal
            // an inner border.
            c.drawCircle(sx, sy, r * 0.66f, stroke(blend(secondary, Color.WHITE, 0.5f), u * 0.004f))
            // The star glyph is fitted inside a box only r wide, which keeps it within the seal.
            text("★", sx, sy, r, u * 0.06f, deep(primary), Typeface.DEFAULT_BOLD, 1)
        }

        // ── الظرف: عريض + نافذة عنوان ──────────────────
        fun envelope(d: JSONObject, primary: Int, secondary: Int) {
            // Unlike the certificate, the envelope starts from plain white, painted over whatever
            // the canvas held.
            c.drawColor(Color.WHITE)
            // شريط الماركة السفلي
            c.drawRect(0f, h * 0.90f, w, h, fill(primary))
            // A thin secondary band sits directly on top of the primary footer band.
            c.drawRect(0f, h * 0.88f, w, h * 0.90f, fill(secondary))
            // The sender block is right-anchored in the upper-right area: the box is centred at
            // 72% width and spans half the page.
            text(d.optString("Brand"), w * 0.72f, h * 0.13f, w * 0.50f, u * 0.090f, deep(primary),
                face("brand", true), 1, Layout.Alignment.ALIGN_NORMAL)
            text(d.optString("Product"), w * 0.72f, h * 0.24f, w * 0.50f, u * 0.055f, mutedColor,
                face("product", false), 1, Layout.Alignment.ALIGN_NORMAL)
            text(d.optString("Subtitle"), w * 0.72f, h * 0.32f, w * 0.50f, u * 0.04f, mutedColor,
                Typeface.DEFAULT, 1, Layout.Alignment.ALIGN_NORMAL)
            // موضع الطابع البريدي (يسار-أعلى)
            val stamp = RectF(w * 0.05f, h * 0.08f, w * 0.05f + u * 0.22f, h * 0.08f + u * 0.26f)
            c.drawRect(stamp, stroke(0x55000000, u * 0.006f).apply {
                pathEffect = DashPathEffect(floatArrayOf(u * 0.02f, u * 0.015f), 0f)
            })
            // نافذة العنوان
            val windowX = w * 0.10f
            val windowY = h * 0.48f
            // The address window spans 10%–55% of the width and 48%–80% of the height.
            val window = RectF(windowX, windowY, w * 0.55f, h * 0.80f)
            c.drawRoundRect(window, u * 0.03f, u * 0.03f, stroke(0x33000000, u * 0.005f))
            // The label is placed just inside the window's top-right corner, in line with
            // right-to-left address text.
            text("إلى:", window.right - w * 0.04f, window.top + window.height() * 0.2f, w * 0.08f, u * 0.045f,
                mutedColor, Typeface.DEFAULT_BOLD, 1)
            // سطور العنوان
            val faint = stroke(0x22000000, u * 0.004f)
            // Three writing lines sit at 42%, 64% and 86% of the window height, below the label at
            // 20%.
            for (i in 1..3) {
                c.drawLine(window.left + w * 0.03f, window.top + window.height() * (0.2f + i * 0.22f),
                    window.right - w * 0.03f, window.top + window.height() * (0.2f + i * 0.22f), faint)
            }
            // بيانات التواصل على الشريط السفلي
            text(d.optString("Contact"), w / 2f, h * 0.95f, w * 0.92f, u * 0.045f,
                if (luminance(primary) > 0.6f) dark else Color.WHITE, Typeface.DEFAULT, 1)
        }

        // ── المنيو: عناصر + أسعار منقّطة ───────────────
        fun menu(d: JSONObject, primary: Int, secondary: Int, ink: Int) {
            // The menu paints no background, so whatever the canvas already holds shows behind the
            // header text.
            text(d.optString("Brand"), w / 2f, h * 0.075f, w * 0.8f, u * 0.075f, secondary,
                face("brand", true), 1)
            text(d.optString("Product"), w / 2f, h * 0.15f, w * 0.85f, u * 0.12f, ink, face("product", true), 1)
            text(d.optString("Subtitle"), w / 2f, h * 0.215f, w * 0.8f, u * 0.045f, ink,
                face("subtitle", false), 1)
            // بطاقة العناصر البيضاء شبه المعتمة
            val card = RectF(w * 0.07f, h * 0.26f, w * 0.93f, h * 0.90f)
            // The items card is rounded and nearly opaque white, so the list stays readable over
            // any backdrop.
            c.drawRoundRect(card, u * 0.04f, u * 0.04f, fill(0xF2FFFFFF.toInt()))
            // Each non-blank line of BackText becomes one item, trimmed. Only the first 14 are
            // kept, so longer lists are silently cut.
            val items = d.optString("BackText").lines()
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .take(14)
            // One spare row is reserved beyond the item count, so the list never runs to the
            // card's bottom edge. With no items rows becomes 1 and nothing is listed.
            val rows = (items.size + 1).coerceAtLeast(1)
            // The row height shrinks to fit many items but never exceeds 0.12u. Worked example:
            // with four items (rows = 5) on a card 640 px tall with u = 700, 128 and 84 are
            // compared, so rowH = 84.
            val rowH = minOf(card.height() / rows, u * 0.12f)
            // The first row's centre sits 0.9 of a row below the card top, leaving a margin above
            // the first item.
            var y = card.top + rowH * 0.9f
            val leader = stroke(0x33000000, u * 0.003f).apply {
                pathEffect = DashPathEffect(floatArrayOf(u * 0.008f, u * 0.012f), 0f)
            }
            for (row in items) {
                // كل سطر بصيغة "اسم | سعر"
                val name = row.substringBefore('|').trim()
                // Text after the first '|' is the price. A line with no '|' gets an empty price,
                // so it shows only the name, with no dotted leader.
                val price = row.substringAfter('|', "").trim()
                // Names occupy the right part of the card and prices a narrow column on the left,
                // matching right-to-left reading.
                text(name, card.right - card.width() * 0.33f, y, card.width() * 0.56f, u * 0.045f,
                    dark, face("subtitle", true), 1, Layout.Alignment.ALIGN_NORMAL)
                if (price.isNotEmpty()) {
                    // A dashed leader spans 20%–42% of the card width, bridging the gap between
                    // the price column and the name.
                    c.drawLine(card.left + card.width() * 0.20f, y + u * 0.02f,
                        card.left + card.width() * 0.42f, y + u * 0.02f, leader)
                    text(price, card.left + card.width() * 0.11f, y, card.width() * 0.16f, u * 0.048f,
                        deep(primary), face("size", true), 1)
                }
                // Rows advance by a fixed step. Items that do not fit the card are still drawn
                // below it, because nothing limits y.
                y += rowH
            }
            text(d.optString("Contact"), w / 2f, h * 0.95f, w * 0.9f, u * 0.035f,
                ink, Typeface.DEFAULT, 1)
        }

        // ── التقويم: شبكة أيام الشهر ──────────────
        fun calendar(d: JSONObject, primary: Int, secondary: Int, ink: Int) {
            // الغلاف العلوي
            text(d.optString("Brand"), w / 2f, h * 0.080f, w * 0.8f, u * 0.060f, secondary,
                face("brand", true), 1)
            text(d.optString("Product"), w / 2f, h * 0.210f, w * 0.85f, u * 0.130f, ink,
                face("product", true), 1)
            text(d.optString("Subtitle"), w / 2f, h * 0.320f, w * 0.8f, u * 0.050f, ink,
                face("subtitle", false), 1)
            // ورقة الشهر
            val inner = RectF(0f, h * 0.45f, w, h)
            c.drawRect(inner, fill(Color.WHITE))
            c.drawRect(0f, h * 0.45f, w, h * 0.455f, fill(secondary))
            // The month name is the first non-blank line of BackText, or January's Arabic name
            // when none is given. The same text is later searched for a month name to compute the
            // grid.
            val month = d.optString("BackText").lines().firstOrNull { it.isNotBlank() }?.trim()
                ?: "يناير"
            // The heading joins the month and the Size text. Trimming removes the trailing space
            // when Size is empty.
            text("$month ${d.optString("Size")}".trim(), w / 2f, h * 0.500f, w * 0.80f, u * 0.065f, deep(primary),
                face("size", true), 1)
            val days = listOf("أحد", "اثنين", "ثلاثاء", "أربعاء", "خميس", "جمعة", "سبت")
            val gx = w * 0.06f
            val gw = w * 0.88f
            val cw = gw / 7f
            val headerY = h * 0.56f
            // Six week rows share 36% of the page height.
            val rowH = (h * 0.36f) / 6f
            for (i in 0..6) {
                // Columns are counted from the right: index 0 (Sunday) is the rightmost cell and
                // index 6 (Saturday) the leftmost. Index 5 (Friday) gets the accent colour.
                val x = gx + gw - (i + 0.5f) * cw
                text(days[i], x, headerY, cw, u * 0.030f,
                    if (i == 5) deep(secondary) else mutedColor, Typeface.DEFAULT_BOLD, 1)
            }
            // أيام الشهر في أعمدة تبدأ بالأحد من اليمين؛ عمود الجمعة بلون الهوية.
            val firstCell = monthStart(d.optString("Size"), month)
            val length = monthLength(d.optString("Size"), month)
            for (day in 1..length) {
                // Slots number the cells from the first row's rightmost cell. With a month
                // starting on Wednesday (column 3), the 1st lands in slot 3 and the 5th in slot 7,
                // which opens the second row.
                val slot = firstCell + day - 1
                val col = slot % 7
                val row = slot / 7
                // Rows past the sixth are not drawn; the grid has room for six weeks only.
                if (row > 5) break
                val x = gx + gw - (col + 0.5f) * cw
                // Week row 0 is drawn one row below the weekday headers, so the last row lands at
                // 92% of the height, above the contact line.
                val y = headerY + (row + 1) * rowH
                text(day.toString(), x, y, cw, u * 0.040f,
                    if (col == 5) deep(secondary) else dark, Typeface.DEFAULT, 1)
            }
            text(d.optString("Contact"), w / 2f, h * 0.965f, w * 0.9f, u * 0.028f,
                mutedColor, Typeface.DEFAULT, 1)
        }

        // أسماء الأشهر العربية لمطابقة نص الشهر.
        private val monthNames = listOf(
            "يناير", "فبراير", "مارس", "أبريل", "مايو", "يونيو",
            "يوليو", "أغسطس", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر"
        )

        /** السنة من أرقام [yearText] (1900..2200 وإلا السنة الحالية)، والشهر من اسمه (وإلا يناير). */
        private fun yearMonth(yearText: String, month: String): YearMonth {
            // The year is the first four digits found in yearText. Text such as "12345" gives
            // 1234, which falls outside 1900..2200, so the current year is used. Text with no
            // digits also yields the current year.
            val digits = yearText.filter { it.isDigit() }.take(4).toIntOrNull()
                ?.takeIf { it in 1900..2200 }
                ?: Year.now().value
            // The month is the first name in list order that occurs anywhere in the text; with no
            // match it is month 1.
            val m = monthNames.indexOfFirst { month.contains(it) }
                .let { if (it >= 0) it + 1 else 1 }
            return YearMonth.of(digits, m)
        }

        /** عمود بداية الشهر في أسبوع يبدأ بأحد (0..6). */
        private fun monthStart(yearText: String, month: String): Int =
            yearMonth(yearText, month).atDay(1).dayOfWeek.value % 7

        /**
         * Recomputes the same YearMonth as monthStart from the same inputs, so the day count and
         * the starting column always describe the same month, leap Februaries included.
         */
        private fun monthLength(yearText: String, month: String): Int =
            yearMonth(yearText, month).lengthOfMonth()

        // ── تصميم السوشيال ميديا: منشور مربّع/طولي ──
        fun social(d: JSONObject, primary: Int, secondary: Int, ink: Int) {
            // Pages more than 1.3 times taller than wide use the "tall" positions. A 1080×1350
            // post (ratio 1.25) stays on the square layout, while 1080×1920 (1.78) switches.
            val tall = h / w > 1.3f
            // الماركة أعلى المنشور
            text(d.optString("Brand"), w / 2f, h * (if (tall) 0.10f else 0.11f), w * 0.80f, u * 0.06f,
                secondary, face("brand", true), 1)
            // العرض الرئيس يتصدر المنتصف
            text(d.optString("Product"), w / 2f, h * 0.36f, w * 0.86f, u * 0.13f, ink,
                face("product", true), 3)
            // الوصف تحته بسطر (أو سطرين)
            text(d.optString("Subtitle"), w / 2f, h * (if (tall) 0.50f else 0.55f), w * 0.80f,
                u * 0.055f, ink, face("subtitle", false), 2)
            // الإعلان البارز إن وُجد — قرص لوني كالملصق
            val offer = d.optString("Size")
            // The offer disc is drawn only when Size has visible text; otherwise that area stays
            // empty.
            if (offer.isNotBlank()) {
                val r = u * 0.15f
                val cx = w * 0.50f
                val cy = h * (if (tall) 0.68f else 0.75f)
                c.drawCircle(cx, cy, r, fill(secondary))
                c.drawCircle(cx, cy, r * 0.88f, stroke(blend(secondary, Color.WHITE, 0.45f), u * 0.006f))
                // The offer text box is 1.6 r wide, fitting inside the disc's diameter of 2 r. Its
                // colour flips to dark when secondary is bright.
                text(offer, cx, cy, r * 1.6f, u * 0.060f,
                    if (luminance(secondary) > 0.6f) dark else Color.WHITE,
                    face("size", true), 2)
            }
            // شريط سفلي لبيانات التواصل
            c.drawRect(0f, h * 0.92f, w, h, fill(0x33000000))
            text(d.optString("Contact"), w / 2f, h * 0.96f, w * 0.9f, u * 0.035f,
                ink, Typeface.DEFAULT_BOLD, 1)
        }

        // ── بطاقة الهدايا: شريطة وفيونكة ───────────────
        fun giftcard(d: JSONObject, primary: Int, secondary: Int, ink: Int) {
            // شريطة طولية
            c.drawRect(w * 0.78f - u * 0.05f, 0f, w * 0.78f + u * 0.05f, h, fill(secondary))
            // شريطة عرضية مع فيونكة
            c.drawRect(0f, h * 0.62f, w, h * 0.62f + u * 0.1f, fill(secondary))
            // The bow loops use secondary darkened 15%, so they stand out against the ribbon they
            // overlap.
            val rib = blend(secondary, Color.BLACK, 0.15f)
            // Two ovals 0.2u wide extend left and right from the crossing point. The knot circle
            // drawn after them covers their inner ends.
            c.drawOval(RectF(w * 0.78f - u * 0.2f, h * 0.62f + u * 0.05f - u * 0.1f,
                w * 0.78f, h * 0.62f + u * 0.05f + u * 0.08f), fill(rib))
            c.drawOval(RectF(w * 0.78f, h * 0.62f + u * 0.05f - u * 0.1f,
                w * 0.78f + u * 0.2f, h * 0.62f + u * 0.05f + u * 0.08f), fill(rib))
            c.drawCircle(w * 0.78f, h * 0.62f + u * 0.05f, u * 0.05f, fill(secondary))
            // المحتوى إلى يسار الشريطة الطولية
            text(d.optString("Brand"), w * 0.38f, h * 0.16f, w * 0.60f, u * 0.08f, secondary,
                face("brand", true), 1)
            text(d.optString("Product"), w * 0.38f, h * 0.36f, w * 0.66f, u * 0.13f, ink,
                face("product", true), 1)
            text(d.optString("Subtitle"), w * 0.38f, h * 0.50f, w * 0.66f, u * 0.055f, ink,
                face("subtitle", false), 1)
            // The Size field is shown large near the bottom, below the horizontal ribbon.
            text(d.optString("Size"), w * 0.38f, h * 0.84f, w * 0.66f, u * 0.13f, ink,
                face("size", true), 1)
        }

        // ── الفاتورة: مستند محاسبي بحسب النوع ───────
        fun document(d: JSONObject, primary: Int, secondary: Int) {
            // An empty Product falls back to the Arabic word for invoice. This title fills the
            // badge and also selects the document layout below.
            val title = d.optString("Product").ifBlank { "فاتورة" }
            val accent = deep(primary)
            val ruleColor = 0x33000000.toInt()
            val rule = stroke(ruleColor, u * 0.0025f)
            val dotted = stroke(0x55000000, u * 0.0022f).apply {
                pathEffect = DashPathEffect(floatArrayOf(u * 0.006f, u * 0.008f), 0f)
            }

            // soft is primary taken 88% toward white; it shades the amount box and the grand-total
            // row.
            val soft = blend(primary, Color.WHITE, 0.88f)
            // The usable width runs from 6% to 94% of the page. Most offsets below are expressed
            // as fractions of rw, measured from r or from l.
            val l = w * 0.06f
            val r = w * 0.94f
            val rw = r - l

            // Places a single-line label whose box ends at xRight and extends maxW to the left.
            // With ALIGN_NORMAL on Arabic text, the words start at xRight.
            fun lbl(s: String, xRight: Float, y: Float, size: Float = u * 0.030f,
                    color: Int = dark, bold: Boolean = true,
                    maxW: Float = rw * 0.4f) {
                text(s, xRight - maxW / 2f, y, maxW, size, color,
                    if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT,
                    1, Layout.Alignment.ALIGN_NORMAL)
            }
            // Draws a label at from, then a dotted fill-in line from to up to just before the
            // label's measured end. Callers can put two fields on one row by giving each its own
            // from/to range.
            fun field(s: String, y: Float, from: Float = r, to: Float = l,
                      labelW: Float = rw * 0.26f) {
                lbl(s, from, y, maxW = labelW)
                // السطر يبدأ بنهاية النص — طول النص مقاس، لا ثابت.
                val tp = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                    // The width is measured with the same size and bold face lbl uses, including
                    // the k scale, so the dotted line meets the actual text.
                    textSize = u * 0.030f * k; typeface = Typeface.DEFAULT_BOLD
                }
                // The width is capped at labelW because longer labels are ellipsized at that
                // width. Worked example: a label 120 px wide with u = 1000 and from = r ends its
                // dotted line at r − 135.
                val labelLen = minOf(labelW, tp.measureText(s))
                c.drawLine(to, y + u * 0.018f, from - labelLen - u * 0.015f, y + u * 0.018f, dotted)
            }

            // ── الإطار العام بشريطين لونيين ──
            c.drawColor(Color.WHITE)
            // A primary bar over the top 1.2% of the page, with a thin secondary bar just under
            // it.
            c.drawRect(0f, 0f, w, h * 0.012f, fill(primary))
            c.drawRect(0f, h * 0.012f, w, h * 0.016f, fill(secondary))

            // ── ترويسة الشركة (يمين) ──
            text(d.optString("Brand"), r - rw * 0.30f, h * 0.060f, rw * 0.6f, u * 0.055f,
                accent, face("brand", true), 1, Layout.Alignment.ALIGN_NORMAL)
            text(d.optString("Subtitle"), r - rw * 0.30f, h * 0.100f, rw * 0.6f, u * 0.024f,
                mutedColor, Typeface.DEFAULT, 1, Layout.Alignment.ALIGN_NORMAL)
            c.drawLine(l, h * 0.135f, r, h * 0.135f, rule)

            // ── شارة نوع المستند ──
            val badge = RectF(w / 2f - rw * 0.20f, h * 0.150f, w / 2f + rw * 0.20f, h * 0.195f)
            // A corner radius of half the height turns the badge into a pill shape.
            c.drawRoundRect(badge, badge.height() / 2f, badge.height() / 2f, fill(primary))
            text(title, w / 2f, badge.centerY(), badge.width() * 0.9f, u * 0.040f,
                if (luminance(primary) > 0.6f) dark else Color.WHITE,
                face("product", true), 1)

            // ── شريط الرقم + التاريخ ──
            lbl("رقم:", r, h * 0.172f, maxW = rw * 0.10f)
            // The document number defaults to "000001" when Size is blank. It is shown in a
            // monospace face so its digits line up.
            text(d.optString("Size").ifBlank { "000001" }, r - rw * 0.18f, h * 0.172f, rw * 0.14f, u * 0.034f,
                0xFFB91C1C.toInt(), Typeface.MONOSPACE, 1)
            lbl("التاريخ:", l + rw * 0.26f, h * 0.172f, maxW = rw * 0.10f)
            // The date label sits at the left end of the strip, with a short dotted line after it
            // for handwriting.
            c.drawLine(l, h * 0.172f + u * 0.018f, l + rw * 0.15f, h * 0.172f + u * 0.018f, dotted)

            // ── نوع المستند من عنوانه ──
            val type = when {
                title.contains("قبض") -> "receipt"
                title.contains("صرف") -> "payment"
                title.contains("تسليم") || title.contains("استلام") -> "delivery"
                title.contains("عرض") -> "quote"
                else -> "invoice"
            }
            var y = h * 0.240f
            // Receipt and payment vouchers have no item table. They show an amount box, fill-in
            // lines, payment-method boxes and three signature slots.
            if (type == "receipt" || type == "payment") {
                // سند القبض/الصرف: صندوق المبلغ ثم سطور منقّطة للتعبئة
                val boxOut = RectF(l, y - u * 0.030f, l + rw * 0.30f, y + u * 0.050f)
                c.drawRoundRect(boxOut, u * 0.012f, u * 0.012f, fill(soft))
                c.drawRoundRect(boxOut, u * 0.012f, u * 0.012f, stroke(accent, u * 0.003f))
                text("المبلغ", boxOut.right - boxOut.width() * 0.17f, boxOut.centerY(),
                    boxOut.width() * 0.30f, u * 0.026f, accent, Typeface.DEFAULT_BOLD, 1)
                // A vertical divider at 36% of the box splits the amount caption on the right from
                // the space for the figure.
                c.drawLine(boxOut.left + boxOut.width() * 0.36f, boxOut.top + u * 0.010f,
                    boxOut.left + boxOut.width() * 0.36f, boxOut.bottom - u * 0.010f, rule)
                // The lines from y down to 70% of the height are split into six steps. Starting at
                // y = 0.24h, each step is about 0.077h.
                val gap = (h * 0.70f - y) / 6f
                field(if (type == "receipt") "استلمنا من المكرم/ة:" else "اصرفوا للمكرم/ة:", y + gap * 0.9f)
                field("مبلغًا وقدره:", y + gap * 2f)
                // A second, unlabeled dotted line continues the amount-in-words entry.
                c.drawLine(l, y + gap * 2.9f + u * 0.018f, r, y + gap * 2.9f + u * 0.018f, dotted)
                field("وذلك مقابل:", y + gap * 3.9f)
                // طريقة الدفع
                val py = y + gap * 5f
                // The three payment options run right to left, stepping 0.18 rw. Each checkbox
                // sits 0.13 rw left of its label's right edge. After the loop px = r − 0.54 rw,
                // where the cheque-number field begins.
                var px = r
                for (method in listOf("نقدًا", "شيك", "تحويل")) {
                    lbl(method, px, py, maxW = rw * 0.10f)
                    c.drawRect(px - rw * 0.13f, py - u * 0.014f, px - rw * 0.13f + u * 0.028f,
                        py + u * 0.014f, stroke(dark, u * 0.003f))
                    px -= rw * 0.18f
                }
                // The number and bank fields share the payment row, taking the space left of the
                // checkboxes down to the left margin.
                field("رقم:", py, px, l + rw * 0.22f, rw * 0.06f)
                field("بنك:", py, l + rw * 0.20f, l, rw * 0.06f)
                signatures(if (type == "receipt") listOf("المستلم", "المحاسب", "الختم")
                           else listOf("المستلم", "المحاسب", "المدير"), h * 0.800f, l, r)
            } else {
                // ── بيانات الطرف الآخر ──
                val to = if (type == "delivery") "سُلّم إلى:" else if (type == "quote") "السادة:" else "العميل:"
                // The party field fills the right part of the row down to 42% of rw, and the phone
                // field starts at 38% of rw. Both share one row.
                field(to, y, to = l + rw * 0.42f, labelW = rw * 0.14f)
                field("الهاتف:", y, from = l + rw * 0.38f, labelW = rw * 0.10f)
                y += h * 0.045f
                // Only a plain invoice adds the row for the customer's tax number and payment
                // terms, pushing the table 0.045h lower.
                if (type == "invoice") {
                    field("الرقم الضريبي للعميل:", y, to = l + rw * 0.42f, labelW = rw * 0.30f)
                    field("الدفع:", y, from = l + rw * 0.38f, labelW = rw * 0.10f)
                    y += h * 0.045f
                }

                // ── جدول البنود بحدود واضحة ──
                val priced = type != "delivery"
                val cols = if (priced)
                    // Column fractions add up to 1.0 in both lists, so the columns exactly fill
                    // rw.
                    listOf("م" to 0.07f, "البيان" to 0.43f, "الكمية" to 0.13f, "السعر" to 0.17f, "الإجمالي" to 0.20f)
                else
                    listOf("م" to 0.08f, "الصنف" to 0.52f, "الوحدة" to 0.15f, "الكمية" to 0.25f)
                val top = y
                val bottom = h * (if (priced) 0.730f else 0.800f)
                val headH = h * 0.040f
                val rows = if (priced) 9 else 11
                // The rows split whatever height remains under the header. Worked example: for a
                // plain invoice, top = 0.33h and bottom = 0.73h, giving nine rows of 0.04h each.
                val rowH = (bottom - top - headH) / rows
                c.drawRect(l, top, r, top + headH, fill(primary))
                var x = r
                // Columns are laid from the right edge leftward, so the serial column is the
                // rightmost.
                for ((t, frac) in cols) {
                    text(t, x - rw * frac / 2f, top + headH / 2f, rw * frac, u * 0.026f,
                        if (luminance(primary) > 0.6f) dark else Color.WHITE,
                        Typeface.DEFAULT_BOLD, 1)
                    x -= rw * frac
                }
                for (i in 0 until rows) {
                    val ry = top + headH + i * rowH
                    // Every other row gets a faint primary tint to make lines easier to follow.
                    if (i % 2 == 1) c.drawRect(l, ry, r, ry + rowH, fill(blend(primary, Color.WHITE, 0.95f)))
                    c.drawLine(l, ry + rowH, r, ry + rowH, rule)
                }
                val gridBottom = top + headH + rows * rowH
                c.drawRect(l, top, r, gridBottom, stroke(0x55000000, u * 0.003f))
                x = r
                // A separator goes after each column except the last. The last column already ends
                // at the table's left border.
                for ((_, frac) in cols.dropLast(1)) {
                    x -= rw * frac
                    c.drawLine(x, top, x, gridBottom, rule)
                }
                // Without a totals block, signatures rest on the 0.84h floor. For a delivery note,
                // for example, the grid ends at 0.80h and signatures go at 0.86h.
                y = gridBottom + h * 0.020f
                if (priced) {
                    // ── بلوك الإجماليات ──
                    val tw = rw * 0.45f
                    val totals = listOf("الإجمالي قبل الضريبة", "ضريبة القيمة المضافة 15%", "الإجمالي المستحق")
                    // Three stacked cells, each 0.034h tall, sit at the left margin. Only the last
                    // (grand total) row is shaded and drawn in the accent colour.
                    for ((i, t) in totals.withIndex()) {
                        val ty = y + h * 0.034f * i
                        val grand = i == totals.size - 1
                        if (grand) c.drawRect(l, ty, l + tw, ty + h * 0.034f, fill(soft))
                        c.drawRect(l, ty, l + tw, ty + h * 0.034f, rule)
                        text(t, l + tw * 0.7f, ty + h * 0.017f, tw * 0.58f, u * 0.024f,
                            if (grand) accent else dark, Typeface.DEFAULT_BOLD, 1,
                            Layout.Alignment.ALIGN_NORMAL)
                        // A divider at 40% of the block separates the caption, on the right, from
                        // the empty amount cell on the left.
                        c.drawLine(l + tw * 0.4f, ty, l + tw * 0.4f, ty + h * 0.034f, rule)
                    }
                    // مدة صلاحية العرض، أو المبلغ كتابةً
                    if (type == "quote") {
                        // Quotes show a fixed validity note in the space right of the totals.
                        // Other priced documents get an amount-in-words field there instead.
                        lbl("العرض ساري لمدة 15 يومًا", r, y + h * 0.017f, u * 0.024f,
                            mutedColor, false, rw * 0.45f)
                    } else {
                        field("المبلغ كتابة:", y + h * 0.017f, r, l + rw * 0.50f, rw * 0.18f)
                    }
                    // Worked example: for a plain invoice, the totals start at 0.75h, y becomes
                    // 0.86h, and signatures go at max(0.90h, 0.84h) = 0.90h, above the footer at
                    // 0.955h.
                    y += h * 0.110f
                }
                signatures(if (type == "delivery") listOf("المسلّم", "المستلم", "الختم")
                           else listOf("المحاسب", "العميل", "الختم"), maxOf(h * 0.040f + y, h * 0.840f), l, r)
            }

            // ── شريط الختام ──
            c.drawRect(0f, h * 0.955f, w, h, fill(primary))
            // The footer falls back to Subtitle when Contact is blank. Its text colour follows
            // primary's brightness, like the badge.
            text(d.optString("Contact").ifBlank { d.optString("Subtitle") },
                w / 2f, h * 0.9775f, w * 0.9f, u * 0.024f,
                if (luminance(primary) > 0.6f) dark else Color.WHITE, Typeface.DEFAULT, 1)
        }

        // ── ترويسة المراسلات ──────
        fun letterhead(d: JSONObject, primary: Int, secondary: Int, ink: Int) {
            // لون الماركة الفاتح جدًا يُستبدل برمادي داكن للترويسة والتذييل.
            val head = if (luminance(primary) > 0.9f) 0xFF212121.toInt() else primary
            c.drawColor(Color.WHITE)
            val r = w * 0.93f
            val rw = w * 0.86f
            text(d.optString("Brand"), r - rw * 0.30f, h * 0.060f, rw * 0.6f, u * 0.055f,
                deep(head), face("brand", true), 1, Layout.Alignment.ALIGN_NORMAL)
            text(d.optString("Product"), r - rw * 0.30f, h * 0.095f, rw * 0.6f, u * 0.032f,
                0xFF616161.toInt(), face("product", false), 1, Layout.Alignment.ALIGN_NORMAL)
            text(d.optString("Subtitle"), r - rw * 0.30f, h * 0.120f, rw * 0.6f, u * 0.024f,
                0xFF9E9E9E.toInt(), Typeface.DEFAULT, 1, Layout.Alignment.ALIGN_NORMAL)
            // The header rule is at least 1.5 px tall, so it survives very small page heights.
            c.drawRect(w * 0.07f, h * 0.130f, w * 0.93f, h * 0.130f + (h * 0.004f).coerceAtLeast(1.5f), fill(secondary))
            // رقم/تاريخ الكتاب
            text("الرقم: ............", w * 0.20f, h * 0.165f, w * 0.26f, u * 0.024f,
                mutedColor, Typeface.DEFAULT, 1, Layout.Alignment.ALIGN_NORMAL)
            text("التاريخ: ............", w * 0.20f, h * 0.190f, w * 0.26f, u * 0.024f,
                mutedColor, Typeface.DEFAULT, 1, Layout.Alignment.ALIGN_NORMAL)
            // سطور باهتة تمثّل متن الكتاب
            val faint = fill(-0x111112)
            // Fourteen placeholder body lines run from 24% of the height in steps of 0.045h, the
            // last at about 82.5%.
            var y = h * 0.240f
            var line = 0
            while (line < 14) {
                // Every fourth line (line % 4 == 3) is shorter, suggesting paragraph ends. All
                // lines are anchored to the right edge at 90% width.
                val lw = w * (if (line % 4 == 3) 0.45f else 0.80f)
                c.drawRect(w * 0.90f - lw, y, w * 0.90f, y + (h * 0.003f).coerceAtLeast(1f), faint)
                y += h * 0.045f
                line++
            }
            // تذييل بلون الماركة
            c.drawRect(0f, h * 0.940f, w, h, fill(head))
            // The footer text is white unless head is bright (luminance above 0.6).
            text(d.optString("Contact"), w / 2f, h * 0.970f, w * 0.9f, u * 0.024f,
                if (luminance(head) > 0.6f) dark else Color.WHITE,
                Typeface.DEFAULT, 1)
        }

        // ── البروشور: ثلاث لوحات ──────────
        fun brochure(d: JSONObject, primary: Int, secondary: Int, ink: Int) {
            // The page is split into three equal vertical panels. pu, the shorter of a panel's
            // width and the page height, sizes the text so it fits a single panel.
            val pw = w / 3f
            val pu = minOf(pw, h)
            // اللوحة اليسرى: خلفية داكنة
            c.drawRect(0f, 0f, pw, h, fill(blend(primary, Color.BLACK, 0.15f)))
            // شريط سفلي للوحة اليمنى
            c.drawRect(pw * 2f, h * 0.78f, w, h, fill(secondary))
            // خطوط الطي
            for (i in 1..2) {
                // Two dashed fold lines at one-third and two-thirds of the width. Their width
                // never drops below 1 px.
                c.drawLine(pw * i, 0f, pw * i, h, stroke(0x40FFFFFF, (u * 0.003f).coerceAtLeast(1f)).apply {
                    pathEffect = DashPathEffect(floatArrayOf(u * 0.015f, u * 0.012f), 0f)
                })
            }
            // اللوحة اليمنى: الماركة والمنتج والوصف
            val p1x = pw * 2.5f
            // Panel centres are at 0.5, 1.5 and 2.5 panel widths. Brand, Product and Subtitle go
            // on the right panel.
            text(d.optString("Brand"), p1x, h * 0.38f, pw * 0.84f, pu * 0.07f, ink,
                face("brand", true), 1)
            text(d.optString("Product"), p1x, h * 0.50f, pw * 0.84f, pu * 0.11f, ink,
                face("product", true), 2)
            text(d.optString("Subtitle"), p1x, h * 0.63f, pw * 0.84f, pu * 0.05f, ink,
                face("subtitle", false), 2)
            // اللوحة الوسطى: العرض + التواصل
            val p2x = pw * 1.5f
            text(d.optString("Size"), p2x, h * 0.44f, pw * 0.8f, pu * 0.07f, ink,
                face("size", true), 2)
            text(d.optString("Contact"), p2x, h * 0.58f, pw * 0.8f, pu * 0.045f, ink,
                Typeface.DEFAULT, 3)
            // اللوحة اليسرى: اسم المنتج
            val p3x = pw * 0.5f
            // Product appears a second time, on the left panel, in a smaller size allowed to wrap
            // to three lines.
            text(d.optString("Product"), p3x, h * 0.50f, pw * 0.8f, pu * 0.06f, ink,
                face("product", true), 3)
        }

        // ── بطاقة دعوة: إطار زخرفي مزدوج ─────────────
        fun invitation(d: JSONObject, secondary: Int, ink: Int) {
            // The outer rounded frame and the inner square frame are inset 0.05u and 0.075u.
            // Minimum stroke widths of 1.5 px and 1 px keep them visible on small cards.
            c.drawRoundRect(RectF(u * 0.05f, u * 0.05f, w - u * 0.05f, h - u * 0.05f),
                u * 0.02f, u * 0.02f, stroke(secondary, (u * 0.008f).coerceAtLeast(1.5f)))
            c.drawRect(u * 0.075f, u * 0.075f, w - u * 0.075f, h - u * 0.075f,
                stroke(secondary, (u * 0.003f).coerceAtLeast(1f)))
            // زخرفة مركزية علوية
            text("❖", w / 2f, h * 0.28f, w * 0.3f, u * 0.08f, secondary, Typeface.DEFAULT, 1)
            text(d.optString("Brand"), w / 2f, h * 0.38f, w * 0.75f, u * 0.045f, ink,
                face("brand", false), 1)
            text(d.optString("Product"), w / 2f, h * 0.50f, w * 0.78f, u * 0.100f, secondary,
                face("product", true), 1)
            // The invitation has no background fill. Product is in the accent colour, and the
            // other lines use ink.
            text(d.optString("Subtitle"), w / 2f, h * 0.62f, w * 0.78f, u * 0.070f, ink,
                face("subtitle", true), 2)
            text(d.optString("Size"), w / 2f, h * 0.74f, w * 0.75f, u * 0.040f, ink,
                face("size", false), 2)
        }

        // ── لوحة إعلانية عريضة (بانر) ────────────────
        fun banner(d: JSONObject, primary: Int, secondary: Int, ink: Int) {
            // Banner text sizes are fractions of the width, not u, so lettering grows with the
            // banner's width even on tall, narrow pages.
            text(d.optString("Brand"), w / 2f, h * 0.150f, w * 0.84f, w * 0.08f, ink,
                face("brand", true), 1)
            text(d.optString("Product"), w / 2f, h * 0.270f, w * 0.84f, w * 0.13f, ink,
                face("product", true), 2)
            text(d.optString("Subtitle"), w / 2f, h * 0.370f, w * 0.84f, w * 0.06f, ink,
                face("subtitle", false), 2)
            // قرص العرض
            val r = w * 0.31f
            c.drawCircle(w / 2f, h * 0.600f, r, fill(secondary))
            c.drawCircle(w / 2f, h * 0.600f, r * 0.9f, stroke(blend(secondary, Color.WHITE, 0.5f), (w * 0.006f).coerceAtLeast(1f)))
            // The offer text is secondary darkened 70%, so it contrasts with the disc without a
            // luminance check.
            text(d.optString("Size"), w / 2f, h * 0.600f, r * 1.6f, w * 0.09f,
                blend(secondary, Color.BLACK, 0.7f), face("size", true), 2)
            // شريط سفلي للتواصل
            c.drawRect(0f, h * 0.880f, w, h, fill(blend(primary, Color.BLACK, 0.3f)))
            text(d.optString("Contact"), w / 2f, h * 0.940f, w * 0.9f, w * 0.045f,
                ink, Typeface.DEFAULT, 2)
        }

        /** خانات توقيع متساوية من اليمين إلى اليسار، كلٌّ بعنوانه وخطه. */
        private fun signatures(names: List<String>, y: Float, left: Float, right: Float) {
            // The span from left to right is divided into equal slots. The first name takes the
            // rightmost slot. Worked example: three names over 880 px give slots of about 293 px,
            // centred 147, 440 and 733 px left of right.
            val slot = (right - left) / names.size
            names.forEachIndexed { i, s ->
                val cx = right - (i + 0.5f) * slot
                text(s, cx, y, slot * 0.8f, u * 0.028f, dark, Typeface.DEFAULT_BOLD, 1)
                // Each signing line is 64% of its slot wide and sits 0.07u below the caption.
                c.drawLine(cx - slot * 0.32f, y + u * 0.07f, cx + slot * 0.32f, y + u * 0.07f,
                    stroke(0x55000000, u * 0.0025f))
            }
        }
    }
}
