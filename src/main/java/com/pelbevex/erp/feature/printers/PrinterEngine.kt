package com.pelbevex.erp.feature.printers

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.print.PrintManager
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.TextUtils
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayOutputStream
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

/** استخدامات الطابعة. */
val PrinterUses = listOf(
    "فواتير البيع",
    "ملصقات الباركود",
    "المطبخ",
    "التقارير والمستندات",
)

/** عروض الورق. */
val PrinterPapers = listOf(58 to "58 مم", 80 to "80 مم", 210 to "A4")

object PrinterEngine {

    private val SerialPort: UUID by lazy { UUID.fromString("") }

    /** Bluetooth is usable with BLUETOOTH_CONNECT (or always pre-12). */
    fun bluetoothAllowed(c: Context): Boolean =
        Build.VERSION.SDK_INT < 31 ||
            c.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED

    /** Paired Bluetooth devices as (name, address), sorted by name. Empty when unusable. */
    fun pairedBluetooth(c: Context): List<Pair<String, String>> {
        if (!bluetoothAllowed(c)) return emptyList()
        val adapter = c.getSystemService(BluetoothManager::class.java)?.adapter
            ?: return emptyList()
        if (!adapter.isEnabled) return emptyList()
        return runCatching {
            adapter.bondedDevices
                .map { (it.name ?: it.address) to it.address }
        }.getOrDefault(emptyList())
            .sortedBy { it.first }
    }

    /** True when the Bluetooth radio is on. */
    fun bluetoothOn(c: Context): Boolean =
        c.getSystemService(BluetoothManager::class.java)?.adapter?.isEnabled == true

    /**
     * Scan the local /24 subnet for hosts listening on [port] (default 9100).
     * Returns the reachable IPv4 addresses; at most 48 probes run at once and
     * the device's own address is skipped.
     */
    suspend fun scanNetwork(port: Int = 9100): List<String> = withContext(Dispatchers.IO) {
        val own = runCatching {
            NetworkInterface.getNetworkInterfaces().toList()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }
                .filterIsInstance<Inet4Address>()
                .map { it.hostAddress ?: "" }
                .firstOrNull { it.startsWith("") || it.startsWith("10.") ||
                    it.matches(Regex("")) }
        }.getOrNull() ?: return@withContext emptyList()
        val prefix = own.substringBeforeLast('.')

        val gate = Semaphore(48)
        coroutineScope {
            (1..254).map { i ->
                async {
                    gate.acquire()
                    try {
                        val host = "$prefix.$i"
                        if (host == own) return@async null
                        runCatching {
                            Socket().use { it.connect(InetSocketAddress(host, port), 350) }
                            host
                        }.getOrNull()
                    } finally {
                        gate.release()
                    }
                }
            }.awaitAll().filterNotNull()
        }
    }

    /** Send raw bytes to a printer over its transport. Throws on failure. */
    suspend fun send(c: Context, p: PrinterDef, bytes: ByteArray) =
        withContext(Dispatchers.IO) {
            when (p.kind) {
                PrinterKind.Network -> {
                    // Wait briefly after writing before the socket is closed.
                    Socket().use { s ->
                        s.connect(InetSocketAddress(p.address, p.port), 5_000)
                        s.getOutputStream().apply { write(bytes); flush() }
                        Thread.sleep(300)
                    }
                }
                PrinterKind.Bluetooth -> {
                    check(bluetoothAllowed(c)) {
                        "اسمح للتطبيق بالأجهزة القريبة (بلوتوث) ثم أعد المحاولة."
                    }
                    val adapter =
                        c.getSystemService(BluetoothManager::class.java)?.adapter
                            ?: error("هذا الجهاز بلا بلوتوث.")
                    check(adapter.isEnabled) { "شغّل البلوتوث ثم أعد المحاولة." }
                    val device = adapter.getRemoteDevice(p.address)
                    device.createRfcommSocketToServiceRecord(SerialPort).use { s ->
                        s.connect()
                        s.getOutputStream().apply { write(bytes); flush() }
                        Thread.sleep(600)
                    }
                }
                PrinterKind.System -> error(
                    "هذه الطابعة تطبع من نافذة الطباعة في Android.",
                )
            }
        }

    /**
     * Render receipt lines to a bitmap. All text shaping (Arabic joining,
     * RTL, bidi) goes through Android's StaticLayout.
     * @param widthDots bitmap width in dots
     * @param lines (text, textSizePx)
     * @param bold indices to bold · @param center indices to center
     */
    fun receiptBitmap(
        widthDots: Int,
        lines: List<Pair<String, Float>>,
        bold: Set<Int> = emptySet(),
        center: Set<Int> = emptySet(),
    ): Bitmap {
        val pad = 8
        val textWidth = widthDots - pad * 2
        val layouts = lines.mapIndexed { i, (text, size) ->
            val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.BLACK
                textSize = size
                typeface = if (i in bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            }
            StaticLayout.Builder.obtain(text, 0, text.length, paint, textWidth)
                .setAlignment(if (i in center) Layout.Alignment.ALIGN_CENTER else Layout.Alignment.ALIGN_NORMAL)
                .setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_RTL)
                .setLineSpacing(4f, 1f)
                .build()
        }
        val totalHeight = 12 + layouts.sumOf { it.height + 10 } + 12
        val bmp = Bitmap.createBitmap(widthDots, totalHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE) // transparent would binarize as black
        var y = 12f
        for (layout in layouts) {
            canvas.save()
            canvas.translate(pad.toFloat(), y)
            layout.draw(canvas)
            canvas.restore()
            y += layout.height + 10
        }
        return bmp
    }

    /** Pixels with luminance below 140 become printed (black) dots. */
    fun escPos(bitmap: Bitmap, cut: Boolean = true): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf())
        val widthBytes = (bitmap.width + 7) / 8
        val row = IntArray(bitmap.width)
        var y = 0
        while (y < bitmap.height) {
            val rows = minOf(256, bitmap.height - y)
            out.write(byteArrayOf())
            for (r in y until y + rows) {
                bitmap.getPixels(row, 0, bitmap.width, 0, r, bitmap.width, 1)
                val line = ByteArray(widthBytes)
                for (x in row.indices) {
                    val p = row[x]
                    val lum = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000
                    // < 140 → printed (dark).
                    if (lum < 140) line[x / 8] = (line[x / 8].toInt() or (0x80 shr (x % 8))).toByte()
                }
                out.write(line)
            }
            y += rows
        }
        out.write(byteArrayOf())
        if (cut) out.write(byteArrayOf())
        return out.toByteArray()
    }

    /** A test receipt for a saved printer, rendered and encoded by [escPos]. */
    fun testReceipt(p: PrinterDef, company: String): ByteArray {
        val w = p.dots
        val big = if (w <= 384) 30f else 38f
        val mid = if (w <= 384) 22f else 26f
        val now = LocalDateTime.now()
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.US))
        val lines = listOf(
            company.ifBlank { "Ledgerline" } to big,
            "طباعة تجريبية" to mid,
            "".repeat(if (w <= 384) 16 else 24) to mid,
            "الطابعة: ${p.name}" to mid,
            "الاتصال: ${p.kind.title}" to mid,
            "${PrinterPapers.firstOrNull { it.first == p.paperMm }?.second
                ?: "${p.paperMm}"}" to mid,
            "$now" to mid,
            "أرقام: 0123456789 ٠١٢٣٤٥٦٧٨٩" to mid,
            "".repeat(if (w <= 384) 16 else 24) to mid,
            "إن ظهرت هذه الورقة واضحة فالطابعة جاهزة." to mid,
        )
        return escPos(
            receiptBitmap(w, lines, bold = setOf(0), center = setOf(0, 1, 2, 8, 9)),
        )
    }

    /** Hold the WebView until printing starts. */
    @SuppressLint("StaticFieldLeak")
    private var kept: WebView? = null

    /** Open the system print dialog for the given HTML once the WebView has loaded it. */
    fun printHtml(context: Context, title: String, html: String) {
        val web = WebView(context)
        kept = web
        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                val pm = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
                pm.print(title, view.createPrintDocumentAdapter(title), null)
                if (kept === view) kept = null
            }
        }
        web.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }

    /** Print a test page for [p] through the system print framework. */
    fun systemTest(context: Context, p: PrinterDef, company: String) {
        val html =
            """<!doctype html><html dir="rtl"><head><meta charset="utf-8"><style>body{font-family:sans-serif;padding:32px}h1{margin:0 0 8px}td{padding:6px 12px;border-bottom:1px solid #ddd}</style></head>
            <body><h1>${TextUtils.htmlEncode(company.ifBlank { "Ledgerline" })}${TextUtils.htmlEncode(p.name)}"""
        val web = WebView(context)
        kept = web
        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                val pm = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
                pm.print("Ledgerline — ${p.name}", view.createPrintDocumentAdapter("Ledgerline-test"), null)
                if (kept === view) kept = null
            }
        }
        web.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }
}
