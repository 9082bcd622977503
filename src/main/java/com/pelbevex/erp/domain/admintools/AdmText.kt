package com.pelbevex.erp.domain.admintools

import java.math.BigDecimal
import java.math.MathContext

/**
 * محوّلات بين نص المستخدم و مدخلات/مخرجات المحركات. الأرقام العربية والهندية وفواصل الآلاف
 * تُطبّع، وأي خلل يرفع [AdminInputException] بنص عربي واضح.
 */
object AdmText {

    /** يقسّم سطرًا معطيًا إلى خلايا. */
    fun cells(line: String): List<String> {
        return if (line.none { it in separators }) {
            line.split(' ')
                .map { it.trim() }.filter { it.isNotEmpty() }
        } else {
            // الخلايا الفارغة تبقى هنا ليُكشف اختلاف عدد الأعمدة.
            line.split(*separators).map { it.trim() }
        }
    }

    /** يقسّم النص إلى صفوف غير فارغة من الخلايا. */
    fun rowsOf(text: String?): List<List<String>> =
        (text ?: "").split('\n', '\r').map { it.trim() }
            .filter { it.isNotEmpty() }.map { cells(it) }

    /** كل خلايا النص مسطّحةً (المتجهات). */
    fun vectorCells(text: String?): List<String> = rowsOf(text).flatten()

    fun joinRows(rows: List<List<String>>): String =
        rows.joinToString("\n") { row ->
            row.joinToString(",") { cell -> cell.trim() }
        }

    fun joinVector(cells: List<String>): String =
        cells.joinToString(",") { cell -> cell.trim() }

    /** يضبط طول الصف إلى [length] خلية، ويملأ الخلايا الناقصة بـ [fill]. */
    fun fit(row: List<String>, length: Int, fill: String = "0"): List<String> =
        List(length) { index ->
            row.getOrElse(index) { fill }
        }

    /** يحوّل نص المستخدم إلى رقم. */
    fun number(raw: String?, where: String): Double {
        val normalized = raw.orEmpty().trim()
            .map { char ->
                when (char) {
                    in '\u0660'..'\u0669' -> '0' + (char - '\u0660')
                    in '\u06f0'..'\u06f9' -> '0' + (char - '\u06f0')
                    '\u066b' -> '.'
                    '\u066c' -> ','
                    else -> char
                }
            }
            .joinToString("")
            .replace(",", "")
        if (normalized.isEmpty()) throw AdminInputException("$where: الخلية فارغة؛ أدخل رقمًا.")
        val value = normalized.toDoubleOrNull()
            ?.takeIf(Double::isFinite)
            ?.takeUnless {
                normalized.endsWith("f", ignoreCase = true) ||
                    normalized.endsWith("d", ignoreCase = true)
            }
            ?: throw AdminInputException("$where$raw» ليست قيمة رقمية صالحة.")
        return value
    }

    /** يقرأ عددًا صحيحًا ضمن مدى، ويرفض الكسور بدل قصّها بصمت. */
    fun integer(raw: String?, where: String, min: Int, max: Int): Int {
        val value = number(raw, where)
        if (value != kotlin.math.floor(value) || value < min || value > max) {
            throw AdminInputException("$where: أدخل عددًا صحيحًا بين $min$max.")
        }
        return value.toInt()
    }

    /** يحوّل نص المستخدم إلى متجه رقمي. */
    fun vector(text: String?, what: String): DoubleArray {
        val cells = vectorCells(text)
        if (cells.isEmpty()) throw AdminInputException("$what: أدخل قيمة واحدة على الأقل.")
        return DoubleArray(cells.size) { index -> number(cells[index], "$what (${index+1})") }
    }

    /** يحوّل جدول خلايا إلى مصفوفة رقمية، وكل الصفوف بالعرض نفسه. */
    fun matrix(
        text: String?, what: String, rowName: String, columnName: String,
    ): Array<DoubleArray> {
        val rows = rowsOf(text)
        if (rows.isEmpty()) throw AdminInputException("$what: أدخل صفًا واحدًا على الأقل.")
        val width = rows[0].size
        if (width == 0 || rows.any { it.size != width }) {
            throw AdminInputException("$what: يجب أن تحتوي كل الصفوف العدد نفسه من القيم.")
        }
        return Array(rows.size) { row ->
            DoubleArray(width) { column ->
                // موقع الخلية يُذكر بالصف والعمود.
                val where = "$what: $rowName ${row + 1}$columnName ${column + 1}"
                number(rows[row][column], where)
            }
        }
    }

    /**
     * يحوّل جدول القيود إلى قائمة [OperationsResearch.Constraint]: كل صف = معاملات المتغيرات ثم العلاقة ثم الطرف الأيمن.
     * أي صف لا يحوي [variables] + 2 خلية يُرفض.
     */
    fun constraints(text: String?, variables: Int): List<OperationsResearch.Constraint> {
        val rows = rowsOf(text)
        if (rows.isEmpty()) throw AdminInputException("القيود: أضف قيدًا واحدًا على الأقل.")
        return rows.mapIndexed { row, cells ->
            if (cells.size != variables + 2) {
                throw AdminInputException(
                    "${row + 1}$variables معاملات ثم العلاقة ثم الطرف الأيمن.",
                )
            }
            val sign = when (val relation = cells[variables]) {
                "" -> "<="
                "" -> ">="
                else -> relation
            }
            if (sign !in setOf("<=", ">=", "=")) {
                throw AdminInputException("${row + 1}: العلاقة يجب أن تكون ≤ أو ≥ أو =.")
            }
            OperationsResearch.Constraint(
                DoubleArray(variables) { index -> number(cells[index], "${row + 1}، المتغير ${index + 1}") },
                sign,
                number(cells.last(), "${row + 1}، الطرف الأيمن"),
            )
        }
    }

    /** يقبل `true` بأي حالة أحرف، وغيره خطأ. */
    fun flag(value: String?): Boolean =
        value.equals("true", ignoreCase = true)

    fun flagText(value: Boolean): String =
        if (value) "True" else "False"

    /** يقرأ قيمة AHP: عدد مفرد أو قسمة عددين، و null عند أي خلل. */
    fun ahpValue(text: String): Double? = runCatching {
        val parts = text.split('/').map { it.trim() }
        when (parts.size) {
            1 -> number(parts[0], "")
            2 -> number(parts[0], "") / number(parts[1], "")
            else -> null
        }
    }.getOrNull()

    /** Renders sums/weights to six significant digits without scientific notation. */
    fun g6(value: Double): String =
        if (value == 0.0 || !value.isFinite()) {
            "0"
        } else {
            BigDecimal(value).round(MathContext(6)).stripTrailingZeros().toPlainString()
        }

    private val separators = charArrayOf(',', '،', ';', '\t')

}
