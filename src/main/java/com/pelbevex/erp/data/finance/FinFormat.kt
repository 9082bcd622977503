/*
 * Formats dates, money, percentages and changes as Locale.US strings, and shows a dash when an
 * amount or divisor is below half a cent in magnitude.
 */
package com.pelbevex.erp.data.finance

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.LocalDate
import java.util.Locale
import kotlin.math.abs

object FinFormat {
    private val symbols = DecimalFormatSymbols(Locale.US)
    fun date(d: LocalDate) = String.format(Locale.US, "%04d/%02d/%02d", d.year, d.monthValue, d.dayOfMonth)
    fun money(v: Double) = DecimalFormat("#,##0.00", symbols).format(v)
    fun amount(v: Double): String = when {
        abs(v) < 0.005 -> "—"; v < 0 -> "-" + money(-v); else -> money(v)
    }
    fun percent(part: Double, whole: Double): String =
        if (abs(whole) < 0.005) "—" else DecimalFormat("0.0", symbols).format(part / whole * 100) + "%"
    fun fixed(v: Double, pattern: String) = DecimalFormat(pattern, symbols).format(v)
    /**
     * The change is measured against the size of previous, so going from -200 to -100 gives
     * +50.0%, and the pattern always prints a sign.
     */
    fun change(current: Double, previous: Double): String =
        if (abs(previous) < 0.005) "—" else DecimalFormat("+0.0;-0.0", symbols).format((current - previous) / abs(previous) * 100) + "%"
}
