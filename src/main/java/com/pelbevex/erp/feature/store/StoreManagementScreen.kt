/*
 * Shared helpers for the store screens: they turn timestamps into display text, normalise phone
 * numbers, and launch WhatsApp, dialer and map intents. They also provide a composable loader
 * whose rows, loading flag and error drive the placeholder, error and empty cards below. Every
 * intent launch is wrapped in runCatching, so a device with no app to handle it simply does
 * nothing.
 */
package com.pelbevex.erp.feature.store

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

internal fun enc(v: String) = URLEncoder.encode(v, StandardCharsets.UTF_8.name())
internal fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
/**
 * isNull also returns true for a missing key, so both a JSON null and an absent field give an
 * empty string.
 */
internal fun JSONObject.str(name: String) = if (isNull(name)) "" else optString(name)

internal fun parseWhen(value: String): OffsetDateTime? =
    runCatching { OffsetDateTime.parse(value) }.getOrNull()

internal fun storeWhen(value: String): String {
    // A value that doesn't parse is shown as its first 16 characters. A parsed value is compared
    // by calendar date in the device zone, so 0 days gets the today label and 1 gets yesterday.
    // Any other count, including a negative one for a future date, uses the full date pattern.
    val date = parseWhen(value)?.atZoneSameInstant(ZoneId.systemDefault()) ?: return value.take(16)
    val days = ChronoUnit.DAYS.between(date.toLocalDate(), LocalDate.now())
    val time = date.format(DateTimeFormatter.ofPattern("HH:mm", Locale.US))
    return when (days) {
        0L -> "اليوم $time"
        1L -> "أمس $time"
        else -> date.format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm", Locale.US))
    }
}

private fun localDate(value: String): LocalDate? =
    parseWhen(value)?.atZoneSameInstant(ZoneId.systemDefault())?.toLocalDate()

// Normalises local numbers (05xxxxxxxx / 5xxxxxxxx) to the 966 international form.
private fun whatsAppDigits(phone: String): String {
    var clean = phone.filter(Char::isDigit)
    // An international 00 prefix is dropped, so "00966…" becomes "966…".
    if (clean.startsWith("00")) clean = clean.drop(2)
    return when {
        // For example, "0501234567" drops its leading 0 and becomes "966501234567".
        clean.length == 10 && clean.startsWith("05") -> "966" + clean.drop(1)
        clean.length == 9 && clean.startsWith("5") -> "966$clean"
        else -> clean
    }
}

internal fun openWhatsApp(context: Context, phone: String, text: String = "") {
    val number = whatsAppDigits(phone)
    // A result shorter than 8 digits is ignored without any feedback.
    if (number.length < 8) return
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$number?text=${Uri.encode(text)}")))
    }
}

private fun dial(context: Context, phone: String) {
    if (phone.isBlank()) return
    runCatching {
        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${phone.trim()}")))
    }
}

private fun openMap(context: Context, lat: Double, lng: Double, label: String) {
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:$lat,$lng?q=$lat,$lng(${Uri.encode(label)})")))
    }
}

private data class StoreLoad<T>(
    val rows: List<T>,
    val loading: Boolean,
    val error: String?,
    val retry: () -> Unit,
)

@Composable
private fun <T> rememberStoreLoad(key: Any, fetch: suspend () -> List<T>): StoreLoad<T> {
    var rows by remember(key) { mutableStateOf(emptyList<T>()) }
    var loading by remember(key) { mutableStateOf(true) }
    var error by remember(key) { mutableStateOf<String?>(null) }
    var tick by remember(key) { mutableIntStateOf(0) }
    /**
     * Raising tick restarts the fetch. A new key gets fresh state, because every remember above is
     * keyed on it.
     */
    LaunchedEffect(key, tick) {
        loading = true
        runCatching { fetch() }
            .onSuccess { rows = it; error = null }
            .onFailure { error = "تعذر القراءة من المتجر: ${it.message ?: ""}" }
        loading = false
    }
    /**
     * Calling retry bumps tick, which re-runs the LaunchedEffect above.
     */
    return StoreLoad(rows, loading, error) { tick += 1 }
}

@Composable
fun StoreLoadingList() {
    repeat(4) { PlaceholderCard(Modifier.padding(vertical = 5.dp)) }
}

@Composable
fun StoreErrorCard(message: String, onRetry: () -> Unit) {
    ErrorState(message, onRetry)
}

@Composable
private fun StoreEmptyCard(text: String) {
    AppCard {
        EmptyState(text)
    }
}
