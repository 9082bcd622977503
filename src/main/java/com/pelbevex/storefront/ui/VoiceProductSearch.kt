/*
 * Turns spoken text into product searches and shows the dialog that runs the voice capture. Spoken
 * text and product fields pass through the same normalizer. Each recognizer candidate is then
 * cleaned of short and command words and scored against every product's text fields, and the
 * best-scoring candidate is passed to the caller. The dialog holds its UI state in Compose state
 * that the VoiceRecognitionSession callbacks update. Listening restarts whenever restartCount is
 * incremented, and the session is destroyed when its key inputs change or the dialog leaves
 * composition.
 */
package com.pelbevex.storefront.ui

import androidx.compose.material3.Icon
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.Icons
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.pelbevex.storefront.model.StoreProduct
import kotlinx.coroutines.delay
import java.util.Locale

private val VoiceCommandWords = setOf(
    "", "", "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", ""
)

private val ArabicMarks = Regex("")
private val NonSearchChars = Regex("")
private val MultiSpace = Regex("")

/**
 * Queries and product fields both go through this normalizer, so comparisons are case-insensitive
 * under the root locale and ignore Arabic letter variants. Alef forms fold to plain alef, ya and
 * hamza carriers fold to their base letter, and ta marbuta folds to ha. The result is trimmed.
 */
private fun normalizeNaturalSearch(value: String): String {
    return value
        .trim()
        .lowercase(Locale.ROOT)
        .replace("", "")
        .replace(ArabicMarks, "")
        .replace('أ', 'ا')
        .replace('إ', 'ا')
        .replace('آ', 'ا')
        .replace('ٱ', 'ا')
        .replace('ى', 'ي')
        .replace('ؤ', 'و')
        .replace('ئ', 'ي')
        .replace('ة', 'ه')
        .replace(NonSearchChars, " ")
        .replace(MultiSpace, " ")
        .trim()
}

/**
 * Drops words of one character and words in VoiceCommandWords. If normalization leaves nothing, it
 * returns the raw input trimmed, and if filtering removes every word, it returns the normalized
 * text rather than an empty string.
 */
fun cleanSpokenProductQuery(value: String): String {
    val normalized = normalizeNaturalSearch(value)
    if (normalized.isBlank()) return value.trim()
    val words = normalized.split(*charArrayOf()).filter { it.length > 1 && it !in VoiceCommandWords }
    return words.joinToString(" ").ifBlank { normalized }
}

/**
 * The score tiers are checked in order. An exact match on a field gives 1000 and a field
 * containing the query gives 820. A query of three or more characters that contains a whole field
 * of three or more characters gives 720. Otherwise the score comes from token coverage, and any
 * product field that normalizes to blank is ignored.
 */
fun naturalProductSearchScore(product: StoreProduct, rawQuery: String): Int {
    val query = cleanSpokenProductQuery(rawQuery)
    if (query.isBlank()) return 0
    val fields = listOf(
        product.arabicName,
        product.englishName,
        product.displayName,
        product.code,
        product.barcode,
        product.brand,
        product.category,
        product.subCategory,
        product.countryOfOrigin
    ).map(::normalizeNaturalSearch).filter { it.isNotBlank() }
    // The query is normalized a second time so it matches exactly how the fields were normalized.
    val q = normalizeNaturalSearch(query)
    if (q.isBlank()) return 0

    if (fields.any { it == q }) return 1_000
    if (fields.any { it.contains(q) }) return 820
    if (q.length >= 3 && fields.any { field -> q.contains(field) && field.length >= 3 }) return 720

    val qTokens = q.split(*charArrayOf()).filter { it.length > 1 }.distinct()
    if (qTokens.isEmpty()) return 0
    var matched = 0
    var prefixMatches = 0
    // A token counts as matched when some field word contains it. It counts as a prefix match when
    // a field word and the token share a prefix in either direction.
    qTokens.forEach { token ->
        if (fields.any { field -> field.split(*charArrayOf()).any { word -> word == token || word.contains(token) } }) matched += 1
        if (fields.any { field -> field.split(*charArrayOf()).any { word -> word.startsWith(token) || token.startsWith(word) } }) prefixMatches += 1
    }
    val coverage = matched.toFloat() / qTokens.size
    // Worked example: with 3 tokens of which 2 match, coverage is 0.667, giving 430 + 2*20 = 470.
    // With 2 tokens both matched, the score is 620 + 40 = 660. The full-coverage bonus stops at 5
    // tokens, so 7 matched tokens give 720.
    return when {
        coverage >= 0.999f -> 620 + (qTokens.size.coerceAtMost(5) * 20)
        coverage >= 0.66f -> 430 + (matched * 20)
        coverage >= 0.50f -> 300 + (prefixMatches * 15)
        matched > 0 && qTokens.size == 1 -> 260
        else -> 0
    }
}

/**
 * A blank query matches every product. Every nonzero score above is at least 260, so this accepts
 * any product that scores above zero.
 */
fun StoreProduct.matchesNaturalProductQuery(rawQuery: String): Boolean {
    if (rawQuery.isBlank()) return true
    return naturalProductSearchScore(this, rawQuery) >= 260
}

/**
 * Each candidate is ranked by its best score over all products. Because maxByOrNull keeps the
 * first maximum, ties go to the earlier candidate in the recognizer's order. With no products, the
 * first cleaned candidate wins.
 */
private fun bestCatalogAwareCandidate(candidates: List<String>, products: List<StoreProduct>): String {
    val cleaned = candidates
        .map(::cleanSpokenProductQuery)
        .filter { it.isNotBlank() }
        .distinct()
    if (cleaned.isEmpty()) return ""
    if (products.isEmpty()) return cleaned.first()
    val best = cleaned.maxByOrNull { candidate ->
        products.maxOfOrNull { product -> naturalProductSearchScore(product, candidate) } ?: 0
    }
    return (best ?: "").ifBlank { cleaned.first() }
}

/**
 * Collects name, brand and category texts in product order, trimmed and deduplicated. Only texts
 * of 2 to 70 characters are kept, capped at the first 180, so a large catalog contributes only the
 * phrases from its earliest products.
 */
private fun catalogBiasingPhrases(products: List<StoreProduct>): ArrayList<String> {
    return ArrayList(
        products.asSequence()
            .flatMap { product ->
                sequenceOf(product.arabicName, product.englishName, product.brand, product.category, product.subCategory)
            }
            .map { it.trim() }
            .filter { it.length in 2..70 }
            .distinct()
            .take(180)
            .toList()
    )
}

@Composable
fun VoiceProductSearchDialog(
    products: List<StoreProduct>,
    onDismiss: () -> Unit,
    onResult: (String) -> Unit,
    prompt: String = "قل اسم المنتج الذي تبحث عنه",
    catalogAware: Boolean = true
) {
    val context = LocalContext.current
    // Phrases are recomputed only when the products or the catalogAware flag change, and they are
    // empty when catalog awareness is off.
    val biasingPhrases = remember(products, catalogAware) {
        if (catalogAware) catalogBiasingPhrases(products) else emptyList()
    }
    var transcript by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("تحدث الآن") }
    var error by remember { mutableStateOf<String?>(null) }
    var isListening by remember { mutableStateOf(false) }
    var amplitude by remember { mutableStateOf(0f) }
    var restartCount by remember { mutableIntStateOf(0) }
    // autoRetryCount limits automatic restarts to one per user action. The mic button and the
    // retry button reset it to zero.
    var autoRetryCount by remember { mutableIntStateOf(0) }

    // In catalog mode the candidate is chosen by catalog score. Otherwise the recognizer's first
    // candidate is taken as is. A blank pick shows an error and leaves the dialog open without
    // calling onResult.
    fun deliverResult(candidates: List<String>) {
        val selected = if (catalogAware) {
            bestCatalogAwareCandidate(candidates, products)
        } else {
            candidates.firstOrNull()?.trim().orEmpty()
        }
        if (selected.isBlank()) {
            error = if (catalogAware) "لم ألتقط اسم منتج واضحًا." else "لم ألتقط كلامًا واضحًا."
            status = "حاول مرة أخرى"
            return
        }
        transcript = selected
        isListening = false
        amplitude = 0f
        error = null
        status = if (catalogAware) "جارٍ البحث…" else "تم التقاط الكلام"
        onResult(selected)
    }

    // The session is keyed like biasingPhrases, so a new product list builds a new session. The
    // DisposableEffect below then destroys the old one.
    val session = remember(products, catalogAware) {
        VoiceRecognitionSession(
            context = context,
            biasingPhrases = biasingPhrases,
            onReady = {
                isListening = true
                amplitude = 0f
                status = "أستمع إليك…"
                error = null
            },
            onSpeechStarted = { status = "أستمع إليك…" },
            onSpeechEnded = { status = "جارٍ التعرف…" },
            onAmplitude = { value -> amplitude = value },
            onPreparation = { message ->
                isListening = false
                amplitude = 0f
                error = null
                status = message
            },
            onPartial = { value ->
                transcript = value
                status = "أستمع إليك…"
            },
            onFinal = { candidates -> deliverResult(candidates) },
            onFailure = { failure ->
                isListening = false
                amplitude = 0f
                if (failure.retryOnce && autoRetryCount < 1) {
                    autoRetryCount += 1
                    error = null
                    status = "لم أسمعك جيدًا، تحدث مرة أخرى…"
                    restartCount += 1
                } else {
                    error = failure.message
                    status = "حاول مرة أخرى"
                }
            }
        )
    }

    // The effect restarts on a new session or a changed restartCount, and clears the transcript
    // and error before each start. The wait is 140 ms on the first start and 380 ms on every
    // restart.
    LaunchedEffect(session, restartCount) {
        transcript = ""
        error = null
        delay(if (restartCount == 0) 140L else 380L)
        session.start()
    }

    DisposableEffect(session) {
        onDispose { session.destroy() }
    }

    // The animated level drops to zero whenever listening stops, so the wave falls back to its
    // resting height.
    val visibleAmplitude by animateFloatAsState(
        targetValue = if (isListening) amplitude.coerceIn(0f, 1f) else 0f,
        animationSpec = tween(durationMillis = 90),
        label = "voice-amplitude"
    )

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.10f)),
            contentAlignment = Alignment.Center
        ) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 28.dp),
                shape = RoundedCornerShape(30.dp),
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.92f),
                tonalElevation = 4.dp,
                shadowElevation = 12.dp
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 22.dp, vertical = 18.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        IconButton(onClick = onDismiss, modifier = Modifier.size(34.dp)) {
                            closeIcon()
                        }
                        Spacer(modifier = Modifier.weight(1f))
                        Text(
                            text = status,
                            fontSize = 21.sp,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.End
                        )
                    }

                    Spacer(modifier = Modifier.height(10.dp))
                    // Until text arrives, the prompt is shown in a smaller, muted style in place
                    // of the transcript.
                    Text(
                        text = transcript.ifBlank { prompt },
                        modifier = Modifier.fillMaxWidth(),
                        color = if (transcript.isBlank()) {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        } else {
                            MaterialTheme.colorScheme.onSurface
                        },
                        fontSize = if (transcript.isBlank()) 14.sp else 19.sp,
                        fontWeight = if (transcript.isBlank()) FontWeight.Normal else FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )

                    Spacer(modifier = Modifier.height(18.dp))
                    VoiceWave(amplitude = visibleAmplitude, active = isListening)

                    Spacer(modifier = Modifier.height(16.dp))
                    // While listening, a tap stops the session and shows the recognizing status.
                    // When not listening, a tap starts a new listen through restartCount. Both
                    // paths clear the error and the retry budget.
                    Surface(
                        onClick = {
                            autoRetryCount = 0
                            error = null
                            if (isListening) {
                                session.stop()
                                status = "جارٍ التعرف…"
                            } else {
                                restartCount += 1
                            }
                        },
                        modifier = Modifier.size(72.dp),
                        shape = CircleShape,
                        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.96f),
                        shadowElevation = if (isListening) 9.dp else 4.dp
                    ) {
                        micIcon()
                    }

                    error?.let { message ->
                        Spacer(modifier = Modifier.height(14.dp))
                        Surface(
                            shape = RoundedCornerShape(14.dp),
                            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.58f)
                        ) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 12.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Center
                            ) {
                                Text(
                                    text = message,
                                    modifier = Modifier.weight(1f),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 12.sp,
                                    textAlign = TextAlign.Center
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                // Starts a fresh listen with a reset auto-retry budget, the same
                                // as tapping the mic while idle.
                                IconButton(
                                    onClick = {
                                        autoRetryCount = 0
                                        error = null
                                        restartCount += 1
                                    },
                                    modifier = Modifier.size(34.dp)
                                ) {
                                    retryIcon()
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun VoiceWave(amplitude: Float, active: Boolean) {
    // The energy never falls below 0.08, so bars keep a visible minimum height even when silent or
    // inactive.
    val energy = if (active) amplitude.coerceIn(0.08f, 1f) else 0.08f
    val waveColor = MaterialTheme.colorScheme.onSurface
    val accent = Color(0xFFE7A424)

    Row(
        modifier = Modifier.height(54.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each bar's height is 8 + 38 * energy * weight in dp. At full energy the tallest bar
        // (weight 1.0) reaches 46 dp, inside the 54 dp row, and at rest it is 8 + 3.04 ≈ 11 dp.
        // The third bar is drawn in the accent color.
        listOf(0.46f, 0.82f, 1.0f, 0.68f).forEachIndexed { index, value ->
            val height = (8f + (38f * energy * value)).dp
            Box(
                modifier = Modifier
                    .width(7.dp)
                    .height(height)
                    .background(
                        color = if (index == 2) accent else waveColor,
                        shape = RoundedCornerShape(12.dp)
                    )
            )
        }
    }
}

@Composable
private fun closeIcon() {
    Icon(Icons.Default.Close, contentDescription = "إغلاق")
}

@Composable
private fun micIcon() {
    Icon(Icons.Default.Mic, contentDescription = "ميكروفون", tint = MaterialTheme.colorScheme.onPrimary, modifier = Modifier.size(34.dp))
}

@Composable
private fun retryIcon() {
    Icon(Icons.Default.Refresh, contentDescription = "إعادة المحاولة")
}
