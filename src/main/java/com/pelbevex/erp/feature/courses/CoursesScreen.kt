/*
 * The courses screen: it lists the catalogue from GET /api/v1/courses, opens a course's details
 * (lessons, outcomes, reviews, a pending order), enrols in a free course, orders a paid one with a
 * payment method, redeems a code, cancels a pending order and plays a lesson the user may watch.
 * All calls go through CoursesApi; playing a lesson hands the lesson's video address on the
 * company server to the device's video player.
 *
 * Click handler that selects a lesson for playback.
 *
 * Draws one lesson as a row: a status icon, the title, and a subtitle with the duration. The icon
 * and tint come from the lesson's completed and playable flags. The card's enrolled flag decides
 * whether a preview label is shown. The class is a composable function object, so callers invoke
 * it inside a composition.
 */
package com.pelbevex.erp.feature.courses

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.feature.apps.serverMessage
import com.pelbevex.erp.feature.purchases.PurchaseCard
import com.pelbevex.erp.feature.purchases.PurchasePageBar
import com.pelbevex.erp.feature.purchases.pMoney
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.purchases.purchasePage
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** The strings of a JSON array; null gives an empty list. */
internal fun strings(a: JSONArray?): List<String> = a?.let { (0 until it.length()).map { i -> it.optString(i) } }.orEmpty()

/** The objects of a JSON array; null or non-object entries give nothing. */
internal fun objects(a: JSONArray?): List<JSONObject> = a?.let { (0 until it.length()).mapNotNull { i -> it.optJSONObject(i) } }.orEmpty()

/** Seconds as m:ss, or h:mm:ss from an hour up: 75 -> "1:15", 3725 -> "1:02:05". */
internal fun duration(seconds: Int): String {
    val s = seconds.coerceAtLeast(0)
    return if (s >= 3600) String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
    else String.format(Locale.US, "%d:%02d", s / 60, s % 60)
}

/** Loads one course's details into [detail]; a failure leaves it and shows the message. */
internal suspend fun reloadCourseDetail(api: CoursesApi, id: String, detail: MutableState<CourseDetail?>, error: MutableState<String?>) {
    runCatching { CourseDetail.of(api.get("/${Uri.encode(id)}")) }
        .onSuccess { detail.value = it; error.value = null }
        .onFailure { error.value = it.serverMessage() }
}

@Composable
fun CoursesScreen(graph: AppGraph, user: AuthUser?, onBack: () -> Unit) {
    val api = remember { CoursesApi(graph) }
    val scope = rememberCoroutineScope()
    val courses = remember { mutableStateOf<List<CourseCard>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val code = remember { mutableStateOf("") }
    val openId = remember { mutableStateOf<String?>(null) }
    // The catalogue also carries the payment options (e.g. the WhatsApp number for orders).
    val options = remember { mutableStateOf<JSONObject?>(null) }
    LaunchedEffect(user?.id) {
        runCatching { api.get("") }
            .onSuccess { courses.value = objects(it.optJSONArray("courses")).map(CourseCard::of); options.value = it.optJSONObject("paymentOptions") }
            .onFailure { error.value = it.serverMessage() }
    }
    openId.value?.let { id ->
        CourseDetailPage(api, id, options) { openId.value = null }
        return
    }
    Scaffold(containerColor = purchasePage, topBar = { PurchasePageBar("الدورات", onBack) }) { pad ->
        LazyColumn(Modifier.fillMaxSize().padding(pad), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            error.value?.let { e -> item("error") { Text(e, color = purchaseInk) } }
            item("redeem") {
                PurchaseCard {
                    OutlinedTextField(code.value, { code.value = it }, Modifier.fillMaxWidth(), label = { Text("رمز الدورة") }, singleLine = true)
                    Button(enabled = !busy.value && code.value.isNotBlank(), onClick = {
                        scope.launch { submitRedeem(busy, api, code, { id -> if (id.isNotBlank()) openId.value = id }, error) }
                    }) { Text("تفعيل الرمز") }
                }
            }
            if (courses.value.isEmpty()) item("empty") { Text("لا توجد دورات بعد.", color = purchaseMuted) }
            items(courses.value, key = { it.id }) { card ->
                PurchaseCard(onClick = { openId.value = card.id }) {
                    Text(card.title, color = purchaseInk, fontWeight = FontWeight.SemiBold)
                    Text("${card.channel} • ${card.lessons} درس • ${duration(card.seconds)}", color = purchaseMuted, fontSize = 12.sp)
                    Text(
                        if (card.enrolled) "مسجّل • ${card.progress.toInt()}%" else if (card.price <= 0.0) "مجانية" else "${pMoney(card.price)} ${card.currency}",
                        color = purchaseInk, fontSize = 13.sp,
                    )
                }
            }
        }
    }
}

/** One course: enrol or order, cancel a pending order, the lessons (play) and the reviews. */
@Composable
private fun CourseDetailPage(api: CoursesApi, id: String, options: MutableState<JSONObject?>, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val detail = remember(id) { mutableStateOf<CourseDetail?>(null) }
    val error = remember(id) { mutableStateOf<String?>(null) }
    val busy = remember(id) { mutableStateOf(false) }
    val method = remember(id) { mutableStateOf("bank") }
    val reference = remember(id) { mutableStateOf("") }
    val note = remember(id) { mutableStateOf("") }
    val playing = remember(id) { mutableStateOf<CourseLesson?>(null) }
    val reload = remember(id) { CourseDetailReloader(api, id, detail, error) }
    LaunchedEffect(id) { reload(this) }
    LaunchedEffect(playing.value) {
        val lesson = playing.value ?: return@LaunchedEffect
        val url = "${api.base()}/api/v1/courses/${Uri.encode(id)}/lessons/${Uri.encode(lesson.id)}/video"
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            .onFailure { error.value = "لا يوجد مشغل فيديو على الجهاز." }
        playing.value = null
    }
    val d = detail.value
    Scaffold(containerColor = purchasePage, topBar = { PurchasePageBar(d?.card?.title ?: "الدورة", onBack) }) { pad ->
        LazyColumn(Modifier.fillMaxSize().padding(pad), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            error.value?.let { e -> item("error") { Text(e, color = purchaseInk) } }
            if (d == null) {
                item("loading") { Text("جارٍ التحميل…", color = purchaseMuted) }
                return@LazyColumn
            }
            item("head") {
                PurchaseCard {
                    if (d.subtitle.isNotBlank()) Text(d.subtitle, color = purchaseInk, fontWeight = FontWeight.SemiBold)
                    if (d.description.isNotBlank()) Text(d.description, color = purchaseInk, fontSize = 13.sp)
                    d.outcomes.forEach { Text("• $it", color = purchaseMuted, fontSize = 13.sp) }
                }
            }
            item("access") {
                PurchaseCard {
                    val pending = d.pending
                    when {
                        d.card.enrolled -> Text("أنت مسجّل في هذه الدورة.", color = purchaseInk)
                        pending != null -> {
                            Text("طلب شراء بانتظار المراجعة: ${pMoney(pending.amount)} ${pending.currency} • ${pending.method}", color = purchaseInk)
                            OutlinedButton(enabled = !busy.value, onClick = {
                                scope.launch {
                                    busy.value = true
                                    runCatching { CancelPendingOrder(api, d).invoke() }.onFailure { error.value = it.serverMessage() }
                                    reload(this); busy.value = false
                                }
                            }) { Text("إلغاء الطلب") }
                        }
                        d.card.price <= 0.0 -> Button(enabled = !busy.value, onClick = {
                            scope.launch {
                                busy.value = true
                                runCatching { EnrollCourse(api, id).invoke() }.onFailure { error.value = it.serverMessage() }
                                reload(this); busy.value = false
                            }
                        }) { Text("التسجيل مجانًا") }
                        else -> {
                            Text("السعر ${pMoney(d.card.price)} ${d.card.currency}", color = purchaseInk, fontWeight = FontWeight.Bold)
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                listOf("bank" to "تحويل بنكي", "whatsapp" to "واتساب").forEach { (key, label) ->
                                    FilterChip(method.value == key, { method.value = key }, label = { Text(label) })
                                }
                            }
                            OutlinedTextField(reference.value, { reference.value = it }, Modifier.fillMaxWidth(), label = { Text("مرجع التحويل") }, singleLine = true)
                            OutlinedTextField(note.value, { note.value = it }, Modifier.fillMaxWidth(), label = { Text("ملاحظة") })
                            Button(enabled = !busy.value, onClick = {
                                scope.launch {
                                    submitPurchase(busy, api, d.card, method, reference, note, { url ->
                                        url?.let { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } }
                                    }, options, error)
                                    reload(this)
                                }
                            }) { Text("طلب الشراء") }
                        }
                    }
                }
            }
            item("lessonsTitle") { Text("الدروس", color = purchaseInk, fontWeight = FontWeight.Bold) }
            items(d.lessons, key = { "l:" + it.id }) { lesson ->
                PurchaseCard(onClick = PlayLessonClick(lesson, playing)) { CourseLessonRow(lesson, d.card)() }
            }
            if (d.reviews.isNotEmpty()) item("reviewsTitle") { Text("التقييمات", color = purchaseInk, fontWeight = FontWeight.Bold) }
            items(d.reviews.withIndex().toList(), key = { "r:" + it.index }) { (_, review) ->
                PurchaseCard {
                    Text("${"★".repeat(review.rating.coerceIn(0, 5))} ${review.user}", color = purchaseInk, fontSize = 13.sp)
                    if (review.comment.isNotBlank()) Text(review.comment, color = purchaseMuted, fontSize = 13.sp)
                }
            }
        }
    }
}

private class PlayLessonClick(
    private val lesson: CourseLesson,
    private val playing: MutableState<CourseLesson?>,
) : () -> Unit {
    override fun invoke() {
        // A lesson that is not playable leaves the current selection as it was.
        if (lesson.playable) playing.value = lesson
    }
}

/**
 * Holds one lesson and the card it belongs to, and reads both each time it recomposes.
 */
private class CourseLessonRow(
    private val lesson: CourseLesson,
    private val card: CourseCard,
) {
    @Composable
    operator fun invoke() {
    Row(
        Modifier.fillMaxWidth().padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            when {
                // Completed is checked first, so a lesson that is completed and playable shows the
                // check mark, not the play icon.
                lesson.completed -> Icons.Default.CheckCircle
                lesson.playable -> Icons.Default.PlayCircle
                else -> Icons.Default.Lock
            },
            null,
            tint = when {
                // The tint uses the same order as the icon, so each icon always gets its matching
                // colour.
                lesson.completed -> Color(0xFF16A34A)
                lesson.playable -> MaterialTheme.colorScheme.primary
                else -> purchaseMuted
            },
        )
        // Weight 1 lets the text column take the width left beside the icon, so long titles wrap
        // or ellipsize.
        Column(Modifier.weight(1f)) {
            Text(
                lesson.title,
                color = purchaseInk,
                fontSize = 13.5.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                buildString {
                    // The subtitle always starts with the duration, formatted from the lesson's
                    // seconds.
                    append(duration(lesson.seconds))
                    // The preview label only appears on preview lessons when the card is not
                    // enrolled. Enrolled users already have access, so they don't see it.
                    if (lesson.preview && !card.enrolled) append(" • معاينة مجانية")
                },
                color = purchaseMuted,
                fontSize = 11.5.sp,
            )
        }
    }
    }
}
