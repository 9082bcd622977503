/*
 * Wraps model runs so any exception becomes a failed run carrying its message as the only problem,
 * and formats numbers and column names for display.
 */
package com.pelbevex.erp.data.decision

import java.util.Locale
import kotlin.math.abs

/** يحوّل أي خطأ إلى تشغيل فاشل بدل الانهيار. */
private inline fun <T> attempt(block: () -> DecisionRun<T>): DecisionRun<T> = runCatching(block)
    .getOrElse { DecisionRun(null, null, listOf(it.message ?: "تعذر الحل بهذه البيانات.")) }

// ==================== تنسيق الأرقام للشاشة ====================

internal fun n(v: Double, d: Int = 2): String =
    when {
        v.isNaN() -> "—"
        v.isInfinite() -> "∞"
        // Values within 1e-9 of an integer print without decimals: 1234.0000000001 gives "1,234",
        // while 2.5 gives "2.50".
        abs(v - Math.rint(v)) < 1e-9 -> String.format(Locale.US, "%,d", Math.rint(v).toLong())
        else -> String.format(Locale.US, "%,.${d}f", v)
    }

/**
 * Takes a fraction: 0.125 gives "12.5%".
 */
internal fun pc(v: Double): String = String.format(Locale.US, "%.1f%%", v * 100)

/**
 * يحوّل مؤشر عمود إلى اسم قابل للعرض: العنوان الفارغ أو الناقص
 * يُستبدل بالكلمة متبوعةً برقم العمود.
 */
internal fun name(list: List<String>, i: Int, word: String): String =
    list.getOrNull(i)?.takeIf { it.isNotBlank() } ?: "$word ${i + 1}"
