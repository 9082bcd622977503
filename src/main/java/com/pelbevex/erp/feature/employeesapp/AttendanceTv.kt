/*
 * Mirrors the attendance QR screen onto an external presentation display while one is connected.
 * start registers a display listener and tries attach, which builds a Presentation holding title,
 * QR image, code and countdown views, while stop unregisters and detach dismisses it. show caches
 * its four values in last so attach can replay them on a display connected later. onChange reports
 * the shown display's name, or null whenever the screen goes away.
 */
package com.pelbevex.erp.feature.employeesapp

import android.app.Presentation
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * شاشة تلفزيونية مستقلّة لعرض QR الحضور والانصراف — تظهر فقط عند وصل شاشة خارجية
 * (Presentation). عند فصل الشاشة تُغلق واجهتها.
 */
class AttendanceTv(private val context: Context) {

    private val displays = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager

    private var presentation: Presentation? = null
    private var title: TextView? = null
    private var qr: ImageView? = null
    private var codeView: TextView? = null
    private var note: TextView? = null
    var onChange: (String?) -> Unit = {}
    /**
     * Holds the latest show arguments in the order company, QR bitmap, code, countdown; all are
     * null until show is first called, so attach then falls back to empty text and no image.
     */
    private var last: Array<Any?> = arrayOfNulls(4)

    private val listener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) = attach()
        override fun onDisplayRemoved(displayId: Int) {
            // Only the display hosting our presentation triggers a detach; attach then looks for
            // any other presentation display, and returns at once if ours is still attached.
            if (presentation?.display?.displayId == displayId) detach()
            attach()
        }
        override fun onDisplayChanged(displayId: Int) {}
    }

    fun start() {
        // A main-looper handler makes the callbacks, and the views they build, run on the UI
        // thread.
        displays.registerDisplayListener(listener, Handler(Looper.getMainLooper()))
        attach()
    }

    fun stop() {
        runCatching { displays.unregisterDisplayListener(listener) }
        detach()
    }

    /** يفتح إعدادات البث/العرض اللاسلكي للنظام، مع الرجوع لإعدادات العرض إن تعذّر ذلك. */
    fun openCastSettings() {
        val intents = listOf(
            Intent("android.settings.CAST_SETTINGS"),
            Intent("android.settings.WIFI_DISPLAY_SETTINGS"),
            Intent("android.settings.DISPLAY_SETTINGS"),
        )
        // Tries each settings screen in order and stops at the first that starts; NEW_TASK is
        // needed when context is not an Activity, and if all three fail nothing happens.
        for (i in intents) {
            if (runCatching { context.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess) return
        }
    }

    private fun attach() {
        // Guards against creating a second Presentation while one is already showing.
        if (presentation != null) return
        val display = displays.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).firstOrNull()
        if (display == null) { onChange(null); return }
        // Without an owner activity the method returns without calling onChange.
        val owner = findActivityForTv(context) ?: return
        runCatching {
            val p = Presentation(owner, display)
            val metrics = DisplayMetrics().also { display.getMetrics(it) }
            val d = metrics.density
            val root = LinearLayout(p.context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setBackgroundColor(Color.parseColor("#0B1220"))
                setPadding((32 * d).toInt(), (24 * d).toInt(), (32 * d).toInt(), (24 * d).toInt())
            }
            title = styledText(p, 30f, "#F8FAFC", true).also { root.addView(it) }
            styledText(p, 16f, "#94A3B8", false).apply {
                text = "امسح الرمز من تطبيق «Staffline»"
                setPadding(0, (6 * d).toInt(), 0, (14 * d).toInt())
            }.also { root.addView(it) }
            LinearLayout(p.context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                background = GradientDrawable().apply { setColor(Color.WHITE); cornerRadius = 24 * d }
                setPadding((18 * d).toInt(), (18 * d).toInt(), (18 * d).toInt(), (12 * d).toInt())
            }.also { box ->
                // حجم ثابت للـ QR بنسبة من أصغر بُعد فعلي للشاشة.
                val side = (minOf(display.mode.physicalWidth, display.mode.physicalHeight) * 0.62f).toInt()
                // The QR side is in physical pixels, so a 1920x1080 mode gives 1080 * 0.62 = 669
                // regardless of density.
                qr = ImageView(p.context).apply {
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    box.addView(this, LinearLayout.LayoutParams(side, side))
                }
                codeView = styledText(p, 34f, "#0F172A", true).apply { letterSpacing = 0.3f }
                    .also { box.addView(it) }
            }.also { root.addView(it) }
            note = styledText(p, 15f, "#94A3B8", false).apply { setPadding(0, (14 * d).toInt(), 0, 0) }
                .also { root.addView(it) }
            p.setContentView(root)
            p.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // The identity check stops a stale presentation's dismissal from clearing a newer one
            // that replaced it.
            p.setOnDismissListener { if (presentation === p) { presentation = null; onChange(null) } }
            p.show()
            // presentation is set only after show succeeds, and any exception in the block resets
            // it to null and reports null.
            presentation = p
            onChange(display.name)
            // Replays the cached content so the new screen shows current data instead of waiting
            // for the next show call.
            show(last[0] as? String ?: "", last[1] as? Bitmap, last[2] as? String ?: "", last[3] as? String ?: "")
        }.onFailure { presentation = null; onChange(null) }
    }

    private fun styledText(p: Presentation, size: Float, color: String, bold: Boolean) =
        TextView(p.context).apply {
            textSize = size; setTextColor(Color.parseColor(color)); gravity = Gravity.CENTER
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }

    private fun detach() {
        runCatching { presentation?.dismiss() }
        // Clearing the view references makes later show calls only update last until a screen is
        // attached again.
        presentation = null; title = null; qr = null; codeView = null; note = null
        onChange(null)
    }

    fun show(company: String, image: Bitmap?, code: String, countdown: String) {
        last = arrayOf(company, image, code, countdown)
        title?.text = company
        // A null image keeps the previous bitmap rather than clearing it.
        image?.let { qr?.setImageBitmap(it) }
        codeView?.text = code
        note?.text = countdown
    }
}
