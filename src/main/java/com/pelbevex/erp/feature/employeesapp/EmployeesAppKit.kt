/*
 * The employees-app admin pages' shared pieces: the warning tone, amounts in riyals, minutes as
 * hours and minutes, how long ago a server time was, the objects of a JSON array, a small toned
 * pill, the evaluation criteria that an evaluation scores, copying a link, the activity that hosts
 * the TV mirror, the card reader's decide and verify calls, an icon button and a list page whose
 * button scrolls back to the top.
 */
package com.pelbevex.erp.feature.employeesapp

import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.Alignment
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Icon
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.Icons
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.Box
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import com.pelbevex.erp.feature.apps.serverMessage
import com.pelbevex.erp.core.AppGraph
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import android.graphics.BitmapFactory
import android.graphics.Bitmap
import android.content.ContextWrapper
import android.content.Context
import android.content.ClipboardManager
import android.content.ClipData
import android.app.Activity
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.feature.purchases.pMoney
import java.time.Duration
import java.time.OffsetDateTime
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

internal val Bad = Color(0xFFB42318)

/** The criteria every evaluation scores from 1 to 5. */
internal val Criteria = listOf("الالتزام بالدوام", "جودة العمل", "الإنتاجية", "التعاون", "المبادرة", "خدمة العملاء")

internal fun money(amount: Double): String = "${pMoney(amount)} ر.س"

/** Minutes as hours and minutes: 135 -> "2:15". */
internal fun hm(minutes: Int): String = String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60)

/** How long ago an ISO time was ("منذ 5 د"); blank or unreadable text gives "". */
internal fun ago(at: String): String {
    val then = runCatching { OffsetDateTime.parse(at) }.getOrNull() ?: return ""
    val minutes = Duration.between(then, OffsetDateTime.now()).toMinutes().coerceAtLeast(0)
    return when {
        minutes < 1 -> "الآن"
        minutes < 60 -> "منذ $minutes د"
        minutes < 24 * 60 -> "منذ ${minutes / 60} س"
        else -> "منذ ${minutes / (24 * 60)} يوم"
    }
}

internal fun JSONArray.list(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

@Composable
internal fun Pill(text: String, color: Color) {
    Surface(shape = RoundedCornerShape(50), color = color.copy(alpha = 0.12f)) {
        Text(text, Modifier.padding(horizontal = 8.dp, vertical = 2.dp), color = color, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Puts [text] on the clipboard (a kiosk link, for example). */
internal fun copy(context: Context, text: String) {
    context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("link", text))
}

/** The activity behind [context], unwrapping context wrappers; null when there is none. */
internal fun findActivityForTv(context: Context): Activity? {
    var c: Context? = context
    while (c is ContextWrapper) {
        if (c is Activity) return c
        c = c.baseContext
    }
    return null
}

/** Approves or rejects a card request, then reloads the list; a failure shows the server's text. */
internal fun cardReaderAdminDecide(scope: CoroutineScope, graph: AppGraph, message: MutableState<String>, reload: MutableIntState, id: String, approve: Boolean) {
    scope.launch {
        runCatching { graph.apiClient.post("/api/v1/employees-app/cards/requests/$id/decide", JSONObject().put("approve", approve)) }
            .onSuccess { message.value = if (approve) "صدر رمز جديد للبطاقة وتوقف السابق." else "رُفض الطلب."; reload.intValue++ }
            .onFailure { message.value = serverMessage(it) }
    }
}

/**
 * Verifies a card token read by NFC or QR ([via]): the answer goes to [result], and the employee's
 * photo to [photo] when the server has one; the check log reloads afterwards.
 */
internal fun cardReaderAdminVerify(
    scope: CoroutineScope, busy: MutableState<Boolean>, message: MutableState<String>, graph: AppGraph,
    result: MutableState<JSONObject?>, photo: MutableState<Bitmap?>, context: Context, reload: MutableIntState,
    token: String, via: String,
) {
    if (token.isBlank() || busy.value) return
    busy.value = true
    message.value = ""
    scope.launch {
        runCatching { graph.apiClient.post("/api/v1/employees-app/cards/verify", JSONObject().put("token", token).put("via", via)).body }
            .onSuccess { r ->
                result.value = r
                photo.value = if (r.optBoolean("photo")) runCatching {
                    val bytes = graph.apiClient.getBytes("/api/v1/employees-app/cards/" + r.optString("employeeNo") + "/photo")
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                }.getOrNull() else null
                reload.intValue++
            }
            .onFailure { message.value = serverMessage(it) }
        busy.value = false
    }
}

/** What a card check was for: 1 is leaving, anything else arriving. */
internal fun passKindLabel(kind: Int): String = if (kind == 1) "انصراف" else "حضور"

/** An outlined action with an icon, e.g. scanning a card code. */
@Composable
internal fun AddButton(label: String, icon: ImageVector, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Icon(icon, null)
        Text(label, Modifier.padding(start = 6.dp))
    }
}

/** A list page with its own list state and a button that returns to the top once scrolled down. */
@Composable
internal fun FabScreen(content: @Composable (LazyListState) -> Unit) {
    val list = rememberLazyListState()
    val scope = rememberCoroutineScope()
    Box(Modifier.fillMaxSize()) {
        content(list)
        if (list.firstVisibleItemIndex > 2) SmallFloatingActionButton(
            onClick = { scope.launch { list.animateScrollToItem(0) } },
            modifier = Modifier.align(Alignment.BottomStart).padding(16.dp),
        ) { Icon(Icons.Default.KeyboardArrowUp, "إلى الأعلى") }
    }
}

/**
 * Opens the letter's PDF: its bytes come from the employees-app letters endpoint, are kept in the
 * cache and handed to a PDF viewer; a failure shows the server's text in [error].
 */
internal fun openLetterPdfAction(scope: CoroutineScope, graph: AppGraph, letter: JSONObject, context: Context, error: MutableState<String>): () -> Unit = {
    scope.launch {
        runCatching {
            val bytes = graph.apiClient.getBytes("/api/v1/employees-app/letters/${letter.optString("id")}/pdf")
            val file = java.io.File(java.io.File(context.cacheDir, "letters").apply { mkdirs() }, "letter-${letter.optString("code").ifBlank { letter.optString("id") }}.pdf")
            file.writeBytes(bytes)
            val uri = androidx.core.content.FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
            context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf")
                .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION or android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onFailure { error.value = serverMessage(it) }
    }
}
