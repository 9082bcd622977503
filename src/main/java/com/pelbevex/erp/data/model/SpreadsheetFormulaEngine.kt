/*
 * Converts between spreadsheet cell text, numbers, date serials and A1-style references, and
 * rewrites the references inside formulas when cells are copied or rows and columns are inserted
 * or deleted. Rendering goes through text and formatGeneral, and input parsing through parseNumber
 * and parseDateSerial. offsetFormula and shiftForStructure both hand a per-reference transform to
 * rewriteReferences. That method tokenizes the formula with SheetTokenizer and replaces only
 * reference tokens, copying every other character unchanged. library is a fixed catalog of
 * function names grouped by category, each with a label and a sample call.
 */
package com.pelbevex.erp.data.model

import java.math.BigDecimal
import java.math.MathContext
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round

object SpreadsheetFormulaEngine {
    /**
     * Each call builds a new SpreadsheetEvaluation over this sheet alone, with null as its first
     * argument.
     */
    fun display(sheet: SpreadsheetSheet, row: Int, column: Int): String = SpreadsheetEvaluation(null, sheet).display(sheet, row, column)

    /**
     * An Area holds many cells and has no single text form, so it renders as #VALUE!.
     */
    fun text(v: SheetValue): String = when (v) {
        is SheetValue.Num -> formatGeneral(v.value); is SheetValue.Text -> v.value
        is SheetValue.Bool -> if (v.value) "TRUE" else "FALSE"; is SheetValue.Err -> v.code
        is SheetValue.Empty -> ""; is SheetValue.Area -> "#VALUE!"
    }

    fun formatGeneral(value: Double): String {
        if (!value.isFinite()) return "#NUM!"
        // Values within 1e-9 of a whole number and below 1e15 in magnitude print as integers, so
        // 2.9999999999 gives "3".
        if (abs(value - round(value)) < 1e-9 && abs(value) < 1e15) return round(value).toLong().toString()
        // Other values keep 12 significant digits with trailing zeros removed, so
        // 0.30000000000000004 becomes 0.3.
        val rounded = BigDecimal(value).round(MathContext(12)).stripTrailingZeros()
        // Very large or very small magnitudes use exponent form; for example, 1.5e20 prints as
        // "1.5E+20".
        return if (abs(value) >= 1e15 || abs(value) < 1e-9) rounded.toString() else rounded.toPlainString()
    }

    fun parseNumber(text: String): Double? {
        if (text.isEmpty()) return null
        // Removes both thousands separators and turns the Arabic decimal mark into '.'. Each
        // Arabic-Indic digit is shifted by code point onto its ASCII counterpart.
        val clean = text.replace(",", "").replace("٬", "").replace('٫', '.').map {
            if (it in '٠'..'٩') (it.code - 1632 + '0'.code).toChar() else it
        }.joinToString("")
        // A trailing % divides by 100, so "12.5%" gives 0.125, and this branch skips the regex
        // check. All other text must be a plain decimal or exponent literal, or the result is
        // null.
        return if (clean.endsWith("%")) clean.dropLast(1).trim().toDoubleOrNull()?.div(100) else if (clean.matches(Regex("""^[+-]?(\d+\.?\d*|\.\d+)([eE][+-]?\d+)?$"""))) clean.toDoubleOrNull() else null
    }

    // Day zero of spreadsheet date serials.
    private val epoch = LocalDate.of(1899, 12, 30)
    /**
     * The serial is the whole-day count from the epoch, so 1900-01-01 gives 2.
     */
    fun dateSerial(date: LocalDate): Double = ChronoUnit.DAYS.between(epoch, date).toDouble()
    /**
     * The time of day adds a fraction of a day, so noon adds 0.5.
     */
    fun dateTimeSerial(time: LocalDateTime): Double = dateSerial(time.toLocalDate()) + time.toLocalTime().toSecondOfDay() / 86400.0
    /**
     * floor drops the time fraction, and negative serials give dates before the epoch.
     */
    fun dateFromSerial(serial: Double): LocalDate = epoch.plusDays(kotlin.math.floor(serial).toLong())

    fun parseDateSerial(text: String): Double? {
        // Accepts year-month-day separated by '-' or '/', and the two separators may differ.
        val m = Regex("""^(\d{4})[-/](\d{1,2})[-/](\d{1,2})$""").matchEntire(text) ?: return null
        // LocalDate.of throws on impossible dates such as 2024-02-30, and runCatching turns that
        // into null.
        return runCatching { dateSerial(LocalDate.of(m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3].toInt())) }.getOrNull()
    }

    /**
     * Bijective base 26, so index 0 gives A, 25 gives Z, and 26 gives AA (n=27 yields 'A', then
     * n=1 yields 'A').
     */
    fun columnName(index: Int): String { var n = index + 1; val out = StringBuilder(); while (n > 0) { val item = (n - 1) % 26; out.append('A' + item); n = (n - 1) / 26 }; return out.reverse().toString() }
    /**
     * Reverses columnName, so "AB" gives (1*26+2)-1 = 27. Characters are not checked to be
     * letters.
     */
    fun columnIndex(letters: String): Int = letters.uppercase().fold(0) { acc, c -> acc * 26 + (c - 'A' + 1) } - 1
    fun cellRef(row: Int, column: Int): String = "${columnName(column)}${row + 1}"
    /**
     * Orders the corners so the top-left cell comes first, whichever corners are passed in.
     */
    fun rangeRef(r1: Int, c1: Int, r2: Int, c2: Int): String = if (r1 == r2 && c1 == c2) cellRef(r1, c1) else "${cellRef(min(r1, r2), min(c1, c2))}:${cellRef(max(r1, r2), max(c1, c2))}"
    /**
     * Ignores $ markers and returns a zero-based (row, column) pair. Row 0 or a row that overflows
     * Int returns null.
     */
    fun parseRef(ref: String): Pair<Int, Int>? { val m = Regex("""(?i)^\$?([A-Z]{1,3})\$?(\d+)$""").matchEntire(ref.trim()) ?: return null; val row = m.groupValues[2].toIntOrNull()?.minus(1)?.takeIf { it >= 0 } ?: return null; return row to columnIndex(m.groupValues[1]) }

    fun offsetFormula(raw: String, rows: Int, columns: Int): String {
        // Non-formula text and a zero offset are returned unchanged.
        if (!raw.startsWith("=") || rows == 0 && columns == 0) return raw
        return rewriteReferences(raw) { _, ref ->
            val m = Regex("""^(\$?)([A-Za-z]{1,3})(\$?)(\d+)$""").matchEntire(ref) ?: return@rewriteReferences ref
            val colAbs = m.groupValues[1] == "$"; val rowAbs = m.groupValues[3] == "$"
            // $-anchored parts stay fixed: shifting B2 by one row and minus one column gives A3,
            // while $B2 gives $B3.
            val c = columnIndex(m.groupValues[2]) + if (colAbs) 0 else columns
            val r = m.groupValues[4].toInt() - 1 + if (rowAbs) 0 else rows
            // A reference pushed above row 1 or left of column A becomes #REF!.
            if (c < 0 || r < 0) "#REF!" else (m.groupValues[1] + columnName(c) + m.groupValues[3] + (r + 1))
        }
    }

    /**
     * rows picks the axis, at is the first zero-based index affected, and a positive count inserts
     * while a negative count deletes.
     */
    fun shiftForStructure(raw: String, formulaSheet: String, changedSheet: String, rows: Boolean, at: Int, count: Int): String {
        if (!raw.startsWith("=") || count == 0) return raw
        return rewriteReferences(raw) { sheet, ref ->
            val target = sheet ?: formulaSheet
            if (!target.equals(changedSheet, ignoreCase = true)) return@rewriteReferences ref
            val m = Regex("""^(\$?)([A-Za-z]{1,3})(\$?)(\d+)$""").matchEntire(ref) ?: return@rewriteReferences ref
            var c = columnIndex(m.groupValues[2]); var r = m.groupValues[4].toInt() - 1
            val axis = if (rows) r else c
            // Unlike offsetFormula, $ markers do not stop the shift. Inserting 2 at index 5 moves
            // index 6 to 8. Deleting 2 at index 5 turns indices 5 and 6 into #REF! and moves index
            // 7 to 5.
            val moved = when {
                axis < at -> axis
                count > 0 -> axis + count
                axis < at - count -> return@rewriteReferences "#REF!"
                else -> axis + count
            }
            if (rows) r = moved else c = moved
            m.groupValues[1] + columnName(c) + m.groupValues[3] + (r + 1)
        }
    }

    // Rebuilds the formula, passing each plain cell reference (with its sheet prefix, if any) through transform.
    private fun rewriteReferences(raw: String, transform: (String?, String) -> String): String {
        val body = raw.substring(1)
        // A formula that fails to tokenize is returned as it was.
        val tokens = try { SheetTokenizer.tokenize(body) } catch (e: SheetErrorException) { return raw }
        // last marks the end of the body text already copied into out.
        val out = StringBuilder("="); var last = 0; var sheet: String? = null
        for ((i, token) in tokens.withIndex()) {
            if (token.kind == SheetTokenKind.End) break
            if (token.kind == SheetTokenKind.SheetPrefix) { sheet = token.text; continue }
            // A name followed by '(' is a call, so a function name is never rewritten even when it
            // looks like a reference.
            val isCall = tokens.getOrNull(i + 1)?.kind == SheetTokenKind.LeftParen
            if (token.kind == SheetTokenKind.Name && !isCall && cellPattern.matchEntire(token.text) != null) {
                // Copies the untouched text since the previous reference, then the replacement,
                // which keeps spacing and all other tokens as written.
                out.append(body, last, token.start); out.append(transform(sheet, token.text)); last = token.end
            }
            // The prefix survives a name and a following colon, so both ends of Sheet2!A1:B2 get
            // Sheet2. Any other token clears it.
            if (token.kind != SheetTokenKind.Colon && token.kind != SheetTokenKind.Name) sheet = null
            if (token.kind == SheetTokenKind.Name && tokens.getOrNull(i + 1)?.kind != SheetTokenKind.Colon) sheet = null
        }
        // Copies the text after the last rewritten reference.
        out.append(body, last, body.length)
        return out.toString()
    }

    /**
     * Each category maps to (function name, label, example call) triples, and the example calls
     * use ASCII formula syntax.
     */
    val library = listOf(
        "رياضيات" to listOf(Triple("SUM","المجموع","SUM(A1:A10)"),Triple("PRODUCT","حاصل الضرب","PRODUCT(A1:A10)"),Triple("ROUND","تقريب","ROUND(A1,2)"),Triple("ROUNDUP","تقريب لأعلى","ROUNDUP(A1,0)"),Triple("ROUNDDOWN","تقريب لأسفل","ROUNDDOWN(A1,0)"),Triple("ABS","القيمة المطلقة","ABS(A1)"),Triple("MOD","باقي القسمة","MOD(A1,2)"),Triple("INT","العدد الصحيح","INT(A1)"),Triple("POWER","الأس","POWER(A1,2)"),Triple("SQRT","الجذر التربيعي","SQRT(A1)"),Triple("SUMPRODUCT","مجموع حواصل الضرب","SUMPRODUCT(A1:A10,B1:B10)")),
        "إحصاء" to listOf(Triple("AVERAGE","المتوسط","AVERAGE(A1:A10)"),Triple("MIN","أقل قيمة","MIN(A1:A10)"),Triple("MAX","أعلى قيمة","MAX(A1:A10)"),Triple("COUNT","عدد الأرقام","COUNT(A1:A10)"),Triple("COUNTA","عدد الخلايا غير الفارغة","COUNTA(A1:A10)"),Triple("COUNTBLANK","عدد الخلايا الفارغة","COUNTBLANK(A1:A10)"),Triple("MEDIAN","الوسيط","MEDIAN(A1:A10)"),Triple("MODE","المنوال","MODE(A1:A10)"),Triple("STDEV","الانحراف المعياري","STDEV(A1:A10)"),Triple("LARGE","القيمة الكبرى رقم ك","LARGE(A1:A10,1)"),Triple("SMALL","القيمة الصغرى رقم ك","SMALL(A1:A10,1)"),Triple("RANK","الترتيب","RANK(A1,A1:A10)")),
        "شرطية" to listOf(Triple("SUMIF","مجموع بشرط","SUMIF(A1:A10,\">0\")"),Triple("SUMIFS","مجموع بعدة شروط","SUMIFS(B1:B10,A1:A10,\"x\")"),Triple("COUNTIF","عدّ بشرط","COUNTIF(A1:A10,\">0\")"),Triple("COUNTIFS","عدّ بعدة شروط","COUNTIFS(A1:A10,\"x\",B1:B10,\">0\")"),Triple("AVERAGEIF","متوسط بشرط","AVERAGEIF(A1:A10,\">0\")"),Triple("MAXIFS","أعلى قيمة بشرط","MAXIFS(B1:B10,A1:A10,\"x\")"),Triple("MINIFS","أقل قيمة بشرط","MINIFS(B1:B10,A1:A10,\"x\")")),
        "منطق" to listOf(Triple("IF","إذا","IF(A1>0,\"نعم\",\"لا\")"),Triple("IFS","عدة شروط","IFS(A1>90,\"ممتاز\",A1>50,\"جيد\",TRUE,\"ضعيف\")"),Triple("IFERROR","عند الخطأ","IFERROR(A1/B1,0)"),Triple("AND","و","AND(A1>0,B1>0)"),Triple("OR","أو","OR(A1>0,B1>0)"),Triple("NOT","ليس","NOT(A1>0)"),Triple("SWITCH","اختيار حسب القيمة","SWITCH(A1,1,\"أ\",2,\"ب\",\"غير ذلك\")")),
        "نصوص" to listOf(Triple("CONCAT","دمج النصوص","CONCAT(A1,\" \",B1)"),Triple("TEXTJOIN","دمج بفاصل","TEXTJOIN(\"، \",TRUE,A1:A10)"),Triple("LEN","طول النص","LEN(A1)"),Triple("LEFT","من اليسار","LEFT(A1,3)"),Triple("RIGHT","من اليمين","RIGHT(A1,3)"),Triple("MID","من الوسط","MID(A1,2,3)"),Triple("TRIM","إزالة المسافات الزائدة","TRIM(A1)"),Triple("UPPER","أحرف كبيرة","UPPER(A1)"),Triple("LOWER","أحرف صغيرة","LOWER(A1)"),Triple("SUBSTITUTE","استبدال نص","SUBSTITUTE(A1,\"قديم\",\"جديد\")"),Triple("TEXT","تنسيق رقم كنص","TEXT(A1,\"#,##0.00\")"),Triple("VALUE","تحويل نص إلى رقم","VALUE(A1)")),
        "بحث ومراجع" to listOf(Triple("XLOOKUP","بحث مرن","XLOOKUP(A1,B1:B10,C1:C10,\"غير موجود\")"),Triple("VLOOKUP","بحث عمودي","VLOOKUP(A1,B1:D10,2,FALSE)"),Triple("HLOOKUP","بحث أفقي","HLOOKUP(A1,B1:J3,2,FALSE)"),Triple("INDEX","قيمة بموضعها","INDEX(A1:C10,2,3)"),Triple("MATCH","موضع قيمة","MATCH(A1,B1:B10,0)"),Triple("CHOOSE","اختيار من قائمة","CHOOSE(A1,\"أ\",\"ب\",\"ج\")")),
        "تاريخ ووقت" to listOf(Triple("TODAY","تاريخ اليوم","TODAY()"),Triple("NOW","الآن","NOW()"),Triple("DATE","تكوين تاريخ","DATE(2026,1,31)"),Triple("YEAR","السنة","YEAR(A1)"),Triple("MONTH","الشهر","MONTH(A1)"),Triple("DAY","اليوم","DAY(A1)"),Triple("WEEKDAY","يوم الأسبوع","WEEKDAY(A1)"),Triple("EDATE","إضافة أشهر","EDATE(A1,1)"),Triple("EOMONTH","نهاية الشهر","EOMONTH(A1,0)"),Triple("DATEDIF","الفرق بين تاريخين","DATEDIF(A1,B1,\"D\")")),
        "معلومات" to listOf(Triple("ISBLANK","هل الخلية فارغة","ISBLANK(A1)"),Triple("ISNUMBER","هل هي رقم","ISNUMBER(A1)"),Triple("ISTEXT","هل هي نص","ISTEXT(A1)"),Triple("ISERROR","هل هي خطأ","ISERROR(A1)"))
    )
}
