/*
 * Helpers behind the AI assistant screen: two small drawer and icon composables, Arabic-aware
 * matching of a question against the page titles in sectionGroups, clipboard and share actions,
 * and JSON persistence of chat history. A question passes through normalize, then relatedPages,
 * which openIntent uses to turn an "open page" request into one page key and title.
 * saveConversations trims and serialises conversations into one SharedPreferences string that
 * loadConversations parses back, so both must agree on the short keys "u", "t", "q" and "f".
 */
package com.pelbevex.erp.feature.ai

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.feature.modules.sectionGroups
import com.pelbevex.storefront.ui.AiWand
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.UUID

internal val AiAccent = Color(0xFF4338CA)
private val AiTeal = Color(0xFF0F766E)
internal val AiInk = Color(0xFF1F1F1F)

// Letters of Cyrillic, CJK, kana, Hangul, Thai and Hebrew scripts; stripped by cleanScript.
private val ForeignScript = Regex("[\\u0400-\\u052F\\u2DE0-\\u2DFF\\uA640-\\uA69F\\u3040-\\u30FF\\u3400-\\u4DBF\\u4E00-\\u9FFF\\uAC00-\\uD7AF\\u0E00-\\u0E7F\\u0590-\\u05FF]")

/**
 * Clipping comes before clickable so the press ripple stays inside the rounded corners.
 */
@Composable
private fun DrawerRow(icon: ImageVector, title: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, modifier = Modifier.size(20.dp), tint = AiInk)
        Spacer(Modifier.width(12.dp))
        Text(title, color = AiInk, fontSize = 14.5.sp)
    }
}

@Composable
private fun AiSpark(size: Dp) {
    AiWand(Modifier.size(size), listOf(AiTeal, AiAccent))
}

/**
 * Gives a 32-character hex string, since the dashes of the random UUID are removed.
 */
internal fun newId(): String = UUID.randomUUID().toString().replace("-", "")

/**
 * Folds the hamza and madda forms of alef into bare alef and taa marbuta into haa, then lowercases
 * in the root locale. A title spelled with إ therefore matches a question typed with ا on any
 * device locale.
 */
private fun normalize(text: String): String =
    text.replace('أ', 'ا').replace('إ', 'ا').replace('آ', 'ا').replace('ة', 'ه').lowercase(Locale.ROOT)

internal fun cleanScript(text: String): String = ForeignScript.replace(text, "")

/**
 * Entries are sorted longest title first so that a more specific title outranks a shorter one it
 * contains. If both "Sales" and "Sales Returns" appear in the question, "Sales Returns" takes the
 * only slot when limit is 1. distinctBy keeps that first, longest match for each key, and
 * windows-only entries and the assistant page itself are never offered.
 */
private fun relatedPages(text: String, limit: Int = 3): List<Pair<String, String>> {
    val q = normalize(text)
    return sectionGroups
        .flatMap { it.entries }
        .filterNot { it.windowsOnly || it.key == "SmartAssistant" }
        .sortedByDescending { it.title.length }
        .filter { q.contains(normalize(it.title)) }
        .distinctBy { it.key }
        .take(limit)
        .map { it.key to it.title }
}

private fun openIntent(question: String): Pair<String, String>? {
    val q = normalize(question).trim()
    // The prefixes are already in normalized spelling (bare alef, haa ending) because they are
    // compared against normalized text; adding one with hamza or taa marbuta would never match.
    val asksToOpen = listOf("افتح", "اذهب الى", "اذهب ل", "انتقل الى", "انتقل ل", "اعرض صفحه", "open")
        .any { q.startsWith(it) }
    if (!asksToOpen) return null
    return relatedPages(question, limit = 1).firstOrNull()
}

internal fun copy(context: Context, text: String) {
    // Does nothing if the clipboard service is unavailable.
    val clip = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
    clip.setPrimaryClip(ClipData.newPlainText("PELBEVEX AI", text))
}

internal fun share(context: Context, text: String) {
    // Any exception from startActivity is swallowed, so a failed share simply shows nothing.
    runCatching {
        context.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text),
                "مشاركة الإجابة"
            )
        )
    }
}

// ----- persistence (per-device conversation history) -----

internal fun loadConversations(prefs: SharedPreferences): List<AiConversation> = runCatching {
    // Any parse failure makes the whole load return an empty list. Line ids are not stored and get
    // fresh values on every load. Missing fields fall back to empty, zero or false, and
    // conversations with a blank id are dropped.
    val array = JSONArray(prefs.getString("conversations", "[]") ?: "[]")
    (0 until array.length()).map { index ->
        val obj = array.getJSONObject(index)
        // A conversation saved without lines loads as an empty one.
        val linesJson = obj.optJSONArray("lines") ?: JSONArray()
        AiConversation(
            id = obj.optString("id"),
            title = obj.optString("title"),
            updatedAt = obj.optLong("updatedAt"),
            lines = (0 until linesJson.length()).map { li ->
                val line = linesJson.getJSONObject(li)
                AiChatLine(
                    id = newId(),
                    fromUser = line.optBoolean("u"),
                    text = line.optString("t"),
                    question = line.optString("q"),
                    failed = line.optBoolean("f")
                )
            }
        )
    }.filter { it.id.isNotBlank() }
}.getOrDefault(emptyList())

internal fun saveConversations(prefs: SharedPreferences, conversations: List<AiConversation>) {
    val array = JSONArray()
    conversations.take(40).forEach { conversation ->
        array.put(JSONObject()
            .put("id", conversation.id)
            .put("title", conversation.title)
            .put("updatedAt", conversation.updatedAt)
            .put(
                "lines",
                JSONArray().also { linesJson ->
                    conversation.lines.takeLast(60).forEach { line ->
                        linesJson.put(JSONObject()
                            .put("u", line.fromUser)
                            .put("t", line.text.take(8_000))
                            .put("q", line.question.take(2_000))
                            .put("f", line.failed))
                    }
                }
            ))
    }
    // Replaces the whole stored history in one key; apply writes in the background.
    prefs.edit().putString("conversations", array.toString()).apply()
}
