/*
 * Builds the manufacturing floor data: active work-order tasks from synced record tables, and a
 * running clock text for each task. floorTasks joins work orders to their parent orders and work
 * sessions. It sums the minutes of closed sessions and takes the earliest start among open ones.
 * clockText adds the time elapsed since that start to the logged minutes.
 */
package com.pelbevex.erp.feature.manufacturing

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.pelbevex.erp.data.model.FactoryLookup
import com.pelbevex.erp.data.model.RecordData
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.feature.records.num
import java.time.Duration
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** صيغة طابع الوقت */
private val Stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

/** حالات أمر العمل النشط في الأرضية */
private val ActiveStates = setOf("جاهز", "قيد التشغيل", "متوقف")

private fun nowStamp(): String = LocalDateTime.now().format(Stamp)

/**
 * يحوّل طابع وقت من أرضية المصنع إلى LocalDateTime.
 *
 * الطابع ذو الإزاحة (Z أو ±hh:mm) يُحوَّل إلى التوقيت المحلي للجهاز، وغيره يُقرأ كما هو
 * (أول 19 حرفاً). أي طابع فارغ أو غير قابل للقراءة يصير null.
 */
fun parseFloorStamp(text: String): LocalDateTime? {
    val t = text.trim()
    if (t.isBlank()) return null
    val zoned = t.endsWith("Z") || Regex("[+-]\\d{2}:\\d{2}$").containsMatchIn(t)
    if (zoned) {
        // The return inside runCatching leaves the function directly, so a failed offset parse
        // falls through to the local parse below.
        runCatching { return OffsetDateTime.parse(t.replace(' ', 'T')).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime() }
    }
    // take(19) keeps the date and seconds and drops any fraction or trailing text before parsing.
    return runCatching { LocalDateTime.parse(t.take(19).replace(' ', 'T')) }.getOrNull()
}

/** يصعد من الـ Context حتى يجد الـ Activity الحاوي */
private fun Context.activity(): Activity? {
    var c: Context? = this
    // Unwraps baseContext until an Activity appears, and returns null if the chain ends first.
    while (c is ContextWrapper) { if (c is Activity) return c; c = c.baseContext }
    return null
}

/**
 * مهام الأرضية: أوامر العمل النشطة التي لم يكتمل أمرها ولم يُلغَ، مرتبة بالحالة
 * (قيد التشغيل ثم متوقف ثم غيرها) ثم رقم الأمر ثم التسلسل.
 */
private fun floorTasks(data: RecordData): List<FloorTask> {
    // associateBy keeps the last row when keys repeat.
    val orders = data.rows("MfgOrders").associateBy { it.key }
    val sessionsByOrder = data.rows("MfgWorkSessions").groupBy { it.get("workOrderKey") }
    val activeOrders = data.rows("MfgWorkOrders")
        .filter { it.get("Status") in ActiveStates && orders[it.get("orderKey")]?.get("Status") !in setOf("مكتمل", "ملغي") }
    return activeOrders.map { wo ->
        val order = orders[wo.get("orderKey")]
        val sessions = sessionsByOrder[wo.key].orEmpty()
        val open = sessions.filter { it.get("EndedAt").isBlank() }
        FloorTask(
            wo,
            order?.get("OrderNo").orEmpty(),
            FactoryLookup.productNames[order?.get("productKey").orEmpty()].orEmpty(),
            order?.number("PlannedQty") ?: 0.0,
            sessions.filter { it.get("EndedAt").isNotBlank() }.sumOf { it.number("Minutes") },
            open.mapNotNull { parseFloorStamp(it.get("StartedAt")) }.minOrNull(),
            open.map { it.get("EmployeeName") }.filter { it.isNotBlank() }.distinct(),
        )
    }.sortedWith(compareBy({ t -> when (t.op.get("Status")) {
        "قيد التشغيل" -> 0; "متوقف" -> 1; else -> 2 } }, { it.orderNo }, { it.op.int_("Sequence") }))
}

/** عداد الزمن لمهمة: الدقائق المجمعة + جلسات مفتوحة (لمهمة قيد التشغيل) */
private fun clockText(task: FloorTask, now: LocalDateTime): String {
    // Negative spans, where the start is after now, clamp to zero.
    val open = task.since?.let { Duration.between(it, now).seconds.coerceAtLeast(0) / 60.0 } ?: 0.0
    // Example: 90.5 logged minutes plus 0.5 open gives 5460 seconds, which renders as 01:31:00.
    // toLong truncates leftover fractions of a second.
    val totalSeconds = ((task.logged + open) * 60).toLong()
    val h = totalSeconds / 3600; val m = totalSeconds % 3600 / 60; val s = totalSeconds % 60
    val planned = task.op.number("PlannedMinutes")
    return "%02d:%02d:%02d".format(Locale.US, h, m, s) + if (planned > 0) "  / مخطط ${num(planned)} د" else ""
}
