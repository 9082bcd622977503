/*
 * Builds a shareable invite card for installing the app and shows it in a Compose tab with buttons
 * to share, copy or open the install link. AppShareTab draws the card once through appCard and
 * keeps the bitmap. The share button passes that bitmap to share, which writes it to a cache PNG
 * and opens the system chooser. The copy button sets the transient status text that the tab shows
 * under the buttons.
 */
package com.pelbevex.erp.feature.platform

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.pelbevex.erp.R
import com.pelbevex.erp.feature.common.qrBitmapRaw
import java.io.File
import java.io.FileOutputStream

/**
 * «مشاركة التطبيق» — بطاقة دعوة كاملة: شعار + عنوان + QR + رابط + زر مشاركة تحمل
 * الصورة والرابط معًا عبر شاشة «مشاركة» أندرويد، مع زرّي نسخ الرابط وفتحه.
 */
@Composable
fun AppShareTab() {
    val ctx = LocalContext.current
    // Built once per composition with no key. If drawing throws, card stays null: the image is
    // skipped here and share redraws the card itself.
    val card = remember { runCatching { appCard(ctx) }.getOrNull() }
    var said by remember { mutableStateOf<String?>(null) }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Surface(
            Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            color = MaterialTheme.colorScheme.surface,
        ) {
            Column(
                Modifier.padding(18.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A null card only hides the image; the caption and all buttons still appear.
                if (card != null) {
                    Image(
                        card.asImageBitmap(),
                        "تطبيق NORVEX ERP",
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp),
                    )
                }
                Spacer(Modifier.size(6.dp))
                Text(
                    "يفتحه أي شخص من المتصفح في أي مكان، فيثبّت التطبيق على أندرويد. " +
                        "إن كان مثبتًا فهو تحديث فوقه وتبقى بياناته.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.5.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }

        Surface(
            Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            color = MaterialTheme.colorScheme.surface,
        ) {
            Column(
                Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("رابط التطبيق", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(
                    erpInstallUrl,
                    Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 13.sp,
                )
                // Keyed on ctx and card so the button keeps the same lambda across recompositions;
                // card is fixed after the first composition, so in practice this changes only with
                // ctx.
                val share = remember(ctx, card) { { share(ctx, card) } }
                Button(
                    share, Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                ) { Text("مشاركة البطاقة والرابط") }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    val copy = remember(ctx) {
                        {
                            // getSystemService can return null, in which case nothing is copied;
                            // the confirmation below is still set.
                            ctx.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(
                                ClipData.newPlainText("تطبيق NORVEX ERP", erpInstallUrl)
                            )
                            // Writing the state triggers a recomposition that shows this message
                            // under the buttons. It is never cleared while the tab stays composed.
                            said = "نُسخ الرابط"
                        }
                    }
                    OutlinedButton(copy, Modifier.weight(1f), shape = RoundedCornerShape(16.dp)) { Text("نسخ الرابط") }
                    val open = remember(ctx) {
                        {
                            // Swallows failures such as having no app that can handle the link, so
                            // a tap then does nothing.
                            runCatching {
                                ctx.startActivity(
                                    Intent(Intent.ACTION_VIEW, Uri.parse(erpInstallUrl))
                                )
                            }
                            // Makes the lambda return Unit, matching the onClick type, instead of
                            // the Result from runCatching.
                            Unit
                        }
                    }
                    OutlinedButton(open, Modifier.weight(1f), shape = RoundedCornerShape(16.dp)) { Text("فتح الرابط") }
                }
                // Copied into a local so the null check can smart-cast; the delegated property
                // cannot be smart-cast.
                val s = said
                if (s != null) Text(s, color = MaterialTheme.colorScheme.primary, fontSize = 12.5.sp)
            }
        }
    }
}

private const val CardTitle = "تطبيق NORVEX ERP"
private const val CardLine = "المبيعات والمخزون والحسابات من جوالك"

/** رابط تثبيت التطبيق. */
private val erpInstallUrl: String =
    "https://api.norvex.example".trimEnd('/') + "/api/v1/apps/erp/get"

/** بطاقة دعوة بصرية: شعار + عنوان + سطر وصف + QR للرابط. */
private fun appCard(ctx: Context): Bitmap {
    // Fixed card geometry: logo band from y 70 to 260, title baseline at 360, subtitle at 430, QR
    // from 520.
    val w = 1080; val h = 1500
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    // A new ARGB_8888 bitmap starts fully transparent. Filling it with white gives the PNG an
    // opaque background behind the dark text and the QR.
    c.drawColor(android.graphics.Color.WHITE)

    // الشعار.
    val logo = runCatching {
        BitmapFactory.decodeResource(ctx.resources, R.drawable.pelbevex_company_logo)
    }.getOrNull()
    if (logo != null) {
        val lh = 190f
        // Scales the width to keep the logo's aspect ratio at a fixed 190 px height. For example,
        // a 400×200 logo gives lw 380, centred from x 350 to 730.
        val lw = lh * logo.width / logo.height
        val ldr = android.graphics.RectF((w - lw) / 2f, 70f, (w + lw) / 2f, 70f + lh)
        c.drawBitmap(logo, null, ldr, Paint(Paint.FILTER_BITMAP_FLAG))
    }

    val dark = android.graphics.Color.rgb(28, 43, 58)
    val title = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = dark; textSize = 68f; textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
    }
    val sub = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.rgb(107, 119, 133); textSize = 40f; textAlign = Paint.Align.CENTER
    }
    c.drawText(CardTitle, w / 2f, 360f, title)
    c.drawText(CardLine, w / 2f, 430f, sub)

    // QR كبير.
    val qr = qrBitmapRaw(erpInstallUrl, 860)
    // Centres horizontally using the same 860 passed to qrBitmapRaw: (1080 − 860) / 2 = 110.
    c.drawBitmap(qr, ((w - 860) / 2).toFloat(), 520f, null)

    return bmp
}

/** يُشارك صورة البطاقة + الرابط في نصها عبر شاشة «مشاركة» النظام. */
private fun share(ctx: Context, card: Bitmap?) {
    // Shared as EXTRA_TEXT in both paths, so the link still goes out if the image cannot be
    // attached.
    val text = "$CardTitle — $CardLine\nللتثبيت على أندرويد: $erpInstallUrl"
    runCatching {
        val dir = File(ctx.cacheDir, "app-share").apply { mkdirs() }
        // The same file name is reused, so each share overwrites the previous PNG instead of
        // filling the cache.
        val file = File(dir, "norvex-erp.png")
        FileOutputStream(file).use { out ->
            (card ?: appCard(ctx)).compress(Bitmap.CompressFormat.PNG, 100, out)
        }
        // getUriForFile throws unless a FileProvider with this authority is set up to cover this
        // cache subfolder. That failure, like any write or compress failure, falls through to the
        // text-only share.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_TEXT, text)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        ctx.startActivity(
            Intent.createChooser(send, "مشاركة").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }.onFailure {
        // احتياطي: مشاركة نصية فقط.
        ctx.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text),
                "مشاركة",
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
