/*
 * Evaluates spreadsheet cells. Plain cell text becomes a number, boolean, error code or text.
 * Formula text is parsed once, walked as a node tree and reduced to a single value. value() is the
 * entry point, and every cell read made during evaluation goes back through it, so results are
 * memoized per sheet, row and column, and re-entering a cell that is still being computed yields
 * #CIRC!. eval() keeps references as Area values until an operator or function decides whether it
 * needs one cell, a whole range or a coercion, and call() implements the built-in functions. A
 * failure deep in the tree aborts with an error code, which value() turns into an Err result and
 * caches like any other result.
 */
package com.pelbevex.erp.data.model

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Every cache lives as long as the instance and no code in this class clears it, so one instance
 * keeps returning the values it first computed even if cells change later. Sheet names are
 * resolved against the workbook first, then against the fallback sheet.
 */
class SpreadsheetEvaluation(
    private val workbook: SpreadsheetWorkbook?,
    private val fallbackSheet: SpreadsheetSheet? = null
) {
    /**
     * Keyed by sheet name rather than by sheet object, so two sheet objects with the same exact
     * name share entries. The name is compared case-sensitively here, although sheetNamed matches
     * names ignoring case.
     */
    private val cache = HashMap<Triple<String, Int, Int>, SheetValue>()
    /**
     * Holds the cells whose formulas are currently being evaluated, from the outermost read down
     * to the innermost. A cell that shows up again while it is still here is part of a reference
     * cycle.
     */
    private val visiting = HashSet<Triple<String, Int, Int>>()
    /**
     * Keyed by the full raw formula text, including the leading '='. Cells with identical formula
     * text share one tree. This works because eval uses the row and column stored in Cell and
     * Range nodes exactly as they are.
     */
    private val parsed = HashMap<String, SheetNode>()
    /**
     * Counts nested formula evaluations, one per value() call that actually evaluates a formula,
     * not one per node.
     */
    private var depth = 0

    fun value(sheet: SpreadsheetSheet, row: Int, column: Int): SheetValue {
        val key = Triple(sheet.name, row, column)
        // Cached results include error results, so a failed cell is never evaluated twice by the
        // same instance.
        cache[key]?.let { return it }
        val raw = sheet.rawAt(row, column)
        // Text without a leading '=', and a lone "=", are classified by literal() and cached
        // directly. For example, "=" becomes the text value "=".
        if (!raw.startsWith("=") || raw.length == 1) return literal(raw).also { cache[key] = it }
        // The #CIRC! returned here is not cached, so the outer evaluation of this same cell can
        // still finish. With A1 "=B1" and B1 "=A1", reading A1 evaluates B1, which reads A1 and
        // gets #CIRC!. B1 is cached with that error, and A1 then takes B1's error as its own
        // result.
        if (!visiting.add(key)) return SheetValue.Err("#CIRC!")
        // Guards against runaway recursion through long reference chains.
        if (depth > 200) {
            // The key was just added by the line above, so it must be removed before this early
            // return. Otherwise later reads of the cell would report a false cycle.
            visiting.remove(key)
            return SheetValue.Err("#CIRC!")
        }
        // Every increment is balanced by the decrement in the finally block, including when
        // evaluation throws.
        depth++
        val result = try {
            // Any exception thrown while parsing is handled by the same catch clauses as the ones
            // thrown during evaluation.
            val node = parsed.getOrPut(raw) { SheetParser(raw.substring(1)).parse() }
            eval(node, sheet).let {
                // A formula whose result is a reference collapses to a value only when the
                // reference is a single cell. For example, "=A1:B2" yields #VALUE!.
                if (it is SheetValue.Area) {
                    if (it.rows == 1 && it.columns == 1) emptyAsZero(cellValue(it.sheet, it.r1, it.c1))
                    else SheetValue.Err("#VALUE!")
                } else {
                    // An empty result shows as 0, so "=A1" on a blank A1 gives 0, not an empty
                    // cell.
                    emptyAsZero(it)
                }
            }
        } catch (error: SheetErrorException) {
            // Keeps the specific code raised by fail or by a nested cell, such as #DIV/0! or
            // #REF!.
            SheetValue.Err(error.code)
        } catch (error: StackOverflowError) {
            // Very deep recursion that escapes the depth counter is reported the same way as a
            // reference cycle.
            SheetValue.Err("#CIRC!")
        } catch (error: RuntimeException) {
            // Any other runtime failure, such as an index outside a string or an invalid number
            // conversion, becomes #VALUE!.
            SheetValue.Err("#VALUE!")
        } finally {
            // This runs before the result is cached, so the counter and the cycle set are restored
            // even when the result is an error.
            depth--
            visiting.remove(key)
        }
        cache[key] = result
        return result
    }

    /**
     * Non-formula text is returned exactly as stored, neither trimmed nor reclassified. Formula
     * text is never shown; its evaluated value is rendered instead.
     */
    fun display(sheet: SpreadsheetSheet, row: Int, column: Int): String =
        sheet.rawAt(row, column).takeIf { !it.startsWith("=") } ?: SpreadsheetFormulaEngine.text(value(sheet, row, column))

    /**
     * Chooses how a cell is shown from its number format. With no style, or the "general" format,
     * it shows the same text as display(). With the "text" format it shows the raw input. Any
     * other format goes through the number formatter.
     */
    fun formatted(sheet: SpreadsheetSheet, row: Int, column: Int): String {
        val style = sheet.styleAt(row, column)
        val raw = sheet.rawAt(row, column)
        if (style == null || style.numberFormat == "general") return display(sheet, row, column)
        // With the "text" format even a formula cell shows its formula source instead of its
        // result.
        if (style.numberFormat == "text") return raw
        val evaluated = value(sheet, row, column)
        // When the formatter returns null for the value, the cell falls back to the unformatted
        // display text.
        return SpreadsheetNumberFormat.apply(evaluated, style) ?: display(sheet, row, column)
    }

    /**
     * The checks run in a fixed order: number, TRUE or FALSE (ignoring case), date, error code,
     * then text. Order matters when a string could match more than one. For example, " 12 "
     * becomes the number 12 because it is trimmed before parsing, and "false" becomes a boolean.
     */
    private fun literal(raw: String): SheetValue {
        if (raw.isBlank()) return SheetValue.Empty
        val text = raw.trim()
        SpreadsheetFormulaEngine.parseNumber(text)?.let { return SheetValue.Num(it) }
        if (text.equals("TRUE", true)) return SheetValue.Bool(true)
        if (text.equals("FALSE", true)) return SheetValue.Bool(false)
        SpreadsheetFormulaEngine.parseDateSerial(text)?.let { return SheetValue.Num(it) }
        if (text in SheetErrors.all) return SheetValue.Err(text)
        // Text keeps the original untrimmed input, so surrounding spaces count in comparisons and
        // in LEN.
        return SheetValue.Text(raw)
    }

    /**
     * Resolves a sheet qualifier. With no name the current sheet is used. Otherwise the workbook
     * sheets are searched first, then the fallback sheet, then the current sheet, all ignoring
     * case.
     */
    private fun sheetNamed(name: String?, current: SpreadsheetSheet): SpreadsheetSheet {
        if (name == null) return current
        workbook?.sheets?.firstOrNull { it.name.equals(name, true) }?.let { return it }
        // The non-null assertion is reached only when fallbackSheet is not null. With a null
        // fallbackSheet, the safe call yields null, and a null receiver equals a non-null name
        // only as false.
        if (fallbackSheet?.name.equals(name, true)) return fallbackSheet!!
        if (current.name.equals(name, true)) return current
        // A name that matches none of the candidate sheets makes the whole reference fail with
        // #REF!.
        fail("#REF!")
    }

    /**
     * Every cell read made during evaluation goes through value(), so referenced formulas are
     * evaluated, cached and cycle-checked.
     */
    private fun cellValue(sheet: SpreadsheetSheet, row: Int, column: Int): SheetValue =
        value(sheet, row, column)

    /**
     * Cell references stay unresolved as 1×1 Area values. This lets ROW, COLUMN, INDEX and the
     * lookup functions see the position, while operators dereference them later through scalar().
     */
    private fun eval(node: SheetNode, sheet: SpreadsheetSheet): SheetValue = when (node) {
        is SheetNode.Number -> SheetValue.Num(node.value)
        is SheetNode.Text -> SheetValue.Text(node.value)
        is SheetNode.Bool -> SheetValue.Bool(node.value)
        is SheetNode.Error -> SheetValue.Err(node.code)
        is SheetNode.Cell -> SheetValue.Area(sheetNamed(node.sheet, sheet), node.row, node.column, node.row, node.column)
        is SheetNode.Range -> {
            val target = sheetNamed(node.sheet, sheet)
            // An end of Int.MAX_VALUE is cut down to the sheet's used size. For example, with row1
            // = 0 and 10 used rows the range ends at row 9. With no used rows it ends at row1, so
            // the area always has at least one row. Columns work the same way on the line below.
            val endRow = if (node.row2 == Int.MAX_VALUE) (target.usedRowCount() - 1).coerceAtLeast(node.row1) else node.row2
            val endColumn = if (node.column2 == Int.MAX_VALUE) (target.usedColumnCount() - 1).coerceAtLeast(node.column1) else node.column2
            SheetValue.Area(target, node.row1, node.column1, endRow, endColumn)
        }
        is SheetNode.Unary -> SheetValue.Num(-numberValue(eval(node.operand, sheet)))
        is SheetNode.Percent -> SheetValue.Num(numberValue(eval(node.operand, sheet)) / 100.0)
        is SheetNode.Binary -> binary(node, sheet)
        is SheetNode.Call -> call(node, sheet)
    }

    /**
     * Both operands are evaluated and dereferenced before either is checked. An error on the left
     * wins over one on the right. Arithmetic coerces through numberValue, "&" joins text, and the
     * remaining operators compare.
     */
    private fun binary(node: SheetNode.Binary, sheet: SpreadsheetSheet): SheetValue {
        val left = scalar(eval(node.left, sheet))
        val right = scalar(eval(node.right, sheet))
        if (left is SheetValue.Err) return left
        if (right is SheetValue.Err) return right
        return when (node.op) {
            "+" -> SheetValue.Num(numberValue(left) + numberValue(right))
            "-" -> SheetValue.Num(numberValue(left) - numberValue(right))
            "*" -> SheetValue.Num(numberValue(left) * numberValue(right))
            "/" -> {
                val divisor = numberValue(right)
                // Only an exact zero divisor is caught here. Blank cells and blank text coerce to
                // 0, so they also give #DIV/0!.
                if (divisor == 0.0) fail("#DIV/0!")
                SheetValue.Num(numberValue(left) / divisor)
            }
            "^" -> {
                val power = Math.pow(numberValue(left), numberValue(right))
                // Results without a real value, such as (-8)^0.5 giving NaN, or results that
                // overflow to infinity, become #NUM! instead of being stored.
                if (power.isNaN() || power.isInfinite()) fail("#NUM!")
                SheetValue.Num(power)
            }
            "&" -> SheetValue.Text(text(left) + text(right))
            else -> {
                // Comparisons go through compare(). Text ranks above numbers and booleans, and
                // text compares ignoring case, so "abc" = "ABC" is TRUE.
                val comparison = compare(left, right)
                SheetValue.Bool(
                    when (node.op) {
                        "=" -> comparison == 0
                        "<>" -> comparison != 0
                        ">" -> comparison > 0
                        "<" -> comparison < 0
                        ">=" -> comparison >= 0
                        "<=" -> comparison <= 0
                        else -> comparison >= 0
                    }
                )
            }
        }
    }

    /**
     * Turns a one-cell reference into that cell's value. A larger area cannot be used where a
     * single value is expected and fails with #VALUE!.
     */
    private fun scalar(value: SheetValue): SheetValue = if (value is SheetValue.Area) {
        if (value.rows != 1 || value.columns != 1) fail("#VALUE!")
        cellValue(value.sheet, value.r1, value.c1)
    } else value

    /**
     * Coerces to a number. Booleans count as 1 or 0 and blanks as 0. Text is trimmed, then tried
     * as a number, then as a date. Blank text gives 0 and any other text fails with #VALUE!. For
     * example, " 42 " gives 42 and "abc" fails. An error value raises its own code.
     */
    private fun numberValue(value: SheetValue): Double = when (val current = scalar(value)) {
        is SheetValue.Num -> current.value
        is SheetValue.Bool -> if (current.value) 1.0 else 0.0
        SheetValue.Empty -> 0.0
        is SheetValue.Text -> SpreadsheetFormulaEngine.parseNumber(current.value.trim()) ?: SpreadsheetFormulaEngine.parseDateSerial(current.value.trim()) ?: if (current.value.isBlank()) 0.0 else fail("#VALUE!")
        is SheetValue.Err -> fail(current.code)
        is SheetValue.Area -> fail("#VALUE!")
    }

    /**
     * Unlike the engine's text formatter alone, an error here aborts with its code. This means "x"
     * & NA() propagates #N/A instead of producing text.
     */
    private fun text(value: SheetValue): String = when (val current = scalar(value)) {
        is SheetValue.Err -> fail(current.code)
        else -> SpreadsheetFormulaEngine.text(current)
    }

    /**
     * Numbers are true when non-zero. Text must be TRUE or FALSE (ignoring case) or blank; any
     * other text fails with #VALUE!. This is why IF("yes", …) errors.
     */
    private fun bool(value: SheetValue): Boolean = when (val current = scalar(value)) {
        is SheetValue.Bool -> current.value
        is SheetValue.Num -> current.value != 0.0
        SheetValue.Empty -> false
        is SheetValue.Text -> when {
            current.value.equals("TRUE", true) -> true
            current.value.equals("FALSE", true) || current.value.isBlank() -> false
            else -> fail("#VALUE!")
        }
        is SheetValue.Err -> fail(current.code)
        is SheetValue.Area -> fail("#VALUE!")
    }

    /**
     * Returns -1, 0 or 1. Blank sides are first replaced by "" when the other side is text,
     * otherwise by 0. After that, text sorts above every number or boolean, and booleans compare
     * as 1 or 0, so TRUE equals 1.
     */
    private fun compare(left: SheetValue, right: SheetValue): Int {
        val a = if (left is SheetValue.Empty) if (right is SheetValue.Text) SheetValue.Text("") else SheetValue.Num(0.0) else left
        // The right side checks the already replaced left side. When both are blank, both become 0
        // and compare equal. For example, blank against "a" becomes "" against "a", which gives
        // -1.
        val b = if (right is SheetValue.Empty) if (a is SheetValue.Text) SheetValue.Text("") else SheetValue.Num(0.0) else right
        return when {
            // compareTo may return any magnitude, so it is reduced to -1, 0 or 1 to match the
            // numeric branch.
            a is SheetValue.Text && b is SheetValue.Text -> a.value.compareTo(b.value, ignoreCase = true).sign()
            // Whichever side is text ranks higher, no matter what number the other side holds.
            a is SheetValue.Text -> 1
            b is SheetValue.Text -> -1
            else -> numberValue(a).compareTo(numberValue(b))
        }
    }

    /**
     * Reduces any integer to -1, 0 or 1 by its sign.
     */
    private fun Int.sign(): Int = when {
        this < 0 -> -1
        this > 0 -> 1
        else -> 0
    }

    /**
     * Flattens an area row by row, left to right, reading each cell through value(). A non-area
     * value becomes a one-element list.
     */
    private fun values(value: SheetValue): List<SheetValue> = if (value is SheetValue.Area) {
        (value.r1..value.r2).flatMap { row -> (value.c1..value.c2).map { column -> cellValue(value.sheet, row, column) } }
    } else listOf(value)

    /**
     * Collects numbers for aggregate functions, with different rules for references and for direct
     * values. Inside any reference, even a single cell, only numbers are collected: text, booleans
     * and blanks are skipped, and errors abort. Direct values are coerced, so SUM(A1, "3", TRUE)
     * with text in A1 gives 3 + 1 = 4.
     */
    private fun numbers(args: List<SheetNode>, sheet: SpreadsheetSheet): List<Double> {
        val result = ArrayList<Double>()
        for (arg in args) {
            val value = eval(arg, sheet)
            if (value is SheetValue.Area) {
                values(value).forEach {
                    when (it) {
                        is SheetValue.Num -> result += it.value
                        is SheetValue.Err -> fail(it.code)
                        else -> Unit
                    }
                }
            } else if (!(value is SheetValue.Text && value.value.isEmpty() && arg is SheetNode.Text)) {
                // A literal "" argument is skipped rather than counted as 0. Other literal text
                // must parse as a number.
                result += numberValue(value)
            }
        }
        return result
    }

    /**
     * Functions that need a reference call this. A computed scalar, such as a number typed
     * directly, fails with #VALUE!.
     */
    private fun area(value: SheetValue): SheetValue.Area = value as? SheetValue.Area ?: fail("#VALUE!")

    /**
     * Builds the criteria test used by the *IF functions and by exact text lookups. A numeric
     * criterion matches equal numbers or text that parses to that number. A boolean criterion
     * matches only booleans. Anything else is read as text with an optional comparison prefix.
     */
    private fun matcher(criteria: SheetValue): (SheetValue) -> Boolean {
        val base = scalar(criteria)
        if (base is SheetValue.Num) return { candidate -> candidate is SheetValue.Num && candidate.value == base.value || candidate is SheetValue.Text && SpreadsheetFormulaEngine.parseNumber(candidate.value) == base.value }
        if (base is SheetValue.Bool) return { candidate -> candidate is SheetValue.Bool && candidate.value == base.value }
        val criterionText = when (base) { is SheetValue.Text -> base.value; SheetValue.Empty -> ""; else -> SpreadsheetFormulaEngine.text(base) }
        // Two-character operators are listed first, so "<>5" is not mistaken for "<" followed by
        // ">5", and ">=5" is not read as ">". Text with no operator gets the empty prefix.
        val operator = listOf("<>", ">=", "<=", "=", ">", "<").firstOrNull { criterionText.startsWith(it) }.orEmpty()
        val operand = criterionText.removePrefix(operator)
        val number = SpreadsheetFormulaEngine.parseNumber(operand.trim()) ?: SpreadsheetFormulaEngine.parseDateSerial(operand.trim())
        // A numeric comparison such as ">=10" compares only numbers or text that parses as one: 12
        // matches, but "abc" and blanks do not. Non-numeric candidates match only "<>", so "<>10"
        // counts text and blank cells too.
        if (number != null && operator != "") {
            return { candidate ->
                val candidateNumber = when (candidate) { is SheetValue.Num -> candidate.value; is SheetValue.Text -> SpreadsheetFormulaEngine.parseNumber(candidate.value.trim()); else -> null }
                when { candidateNumber == null -> operator == "<>"; operator == "=" -> candidateNumber == number; operator == "<>" -> candidateNumber != number; operator == ">" -> candidateNumber > number; operator == "<" -> candidateNumber < number; operator == ">=" -> candidateNumber >= number; else -> candidateNumber <= number }
            }
        }
        // A bare number given as text, such as "10", matches the number 10 or text equal to "10"
        // after trimming. Unlike the operator case, it does not accept other spellings of the same
        // number.
        if (number != null) return { candidate -> candidate is SheetValue.Num && candidate.value == number || candidate is SheetValue.Text && candidate.value.trim() == operand.trim() }
        // The remaining criteria are text. "=" and no prefix use a wildcard match and "<>" negates
        // it; the ordering operators compare text ignoring case, without wildcards. An empty
        // criterion becomes "^$" and matches blank cells, which are read as "".
        val regex = wildcard(operand)
        return { candidate ->
            val candidateText = when (candidate) { SheetValue.Empty -> ""; is SheetValue.Err -> candidate.code; else -> SpreadsheetFormulaEngine.text(candidate) }
            when (operator) { "<=" -> candidateText.compareTo(operand, true) <= 0; "<>" -> !regex.matches(candidateText); ">" -> candidateText.compareTo(operand, true) > 0; "<" -> candidateText.compareTo(operand, true) < 0; ">=" -> candidateText.compareTo(operand, true) >= 0; else -> regex.matches(candidateText) }
        }
    }

    // Turns spreadsheet wildcards (* any run, ? one character, ~ escapes the next one) into an anchored regex.
    private fun wildcard(text: String): Regex {
        val builder = StringBuilder("^")
        var index = 0
        // Each step consumes one character, or two when '~' escapes the next one. For example,
        // "a?c*" matches "abcde" and "ABC" but not "ac", while "~*" matches only a literal
        // asterisk. A trailing '~' stands for itself.
        while (index < text.length) {
            when (text[index]) {
                '~' -> if (index + 1 < text.length) { builder.append(Regex.escape(text[index + 1].toString())); index++ } else builder.append(Regex.escape(text[index].toString()))
                '*' -> builder.append(".*")
                '?' -> builder.append('.')
                else -> builder.append(Regex.escape(text[index].toString()))
            }
            index++
        }
        builder.append('$')
        // DOT_MATCHES_ALL lets '*' and '?' also match line breaks inside cell text.
        return Regex(builder.toString(), setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    }

    /**
     * Returns the row and column offsets, relative to each area's top-left cell, where every
     * criterion holds at the same offset, in row-by-row order. All areas must have the shape of
     * the first one or the call fails with #VALUE!. With no pairs, nothing matches.
     */
    private fun criteriaHits(pairs: List<Pair<SheetValue.Area, SheetValue>>): List<Pair<Int, Int>> {
        if (pairs.isEmpty()) return emptyList()
        val base = pairs.first().first
        val tests = pairs.map { (area, criteria) ->
            if (area.rows != base.rows || area.columns != base.columns) fail("#VALUE!")
            area to matcher(criteria)
        }
        // Offsets rather than absolute cells are returned, so one list of hits can be applied to a
        // differently placed area of the same size.
        return (0 until base.rows).flatMap { row ->
            (0 until base.columns).mapNotNull { column ->
                val match = tests.all { (area, test) -> test(cellValue(area.sheet, area.r1 + row, area.c1 + column)) }
                if (match) row to column else null
            }
        }
    }

    /**
     * Reads the cells at the hit offsets of another area and keeps only numbers. Text, booleans,
     * blanks and errors at those positions are silently dropped. The area is not bounds-checked
     * against the offsets.
     */
    private fun numbersAt(area: SheetValue.Area, hits: List<Pair<Int, Int>>): List<Double> =
        hits.mapNotNull { (row, column) -> (cellValue(area.sheet, area.r1 + row, area.c1 + column) as? SheetValue.Num)?.value }

    /**
     * Dispatches on the function name; unknown names give #NAME?. need() enforces argument counts,
     * and result() turns NaN or infinity into #NUM!. MIN, MAX, MAXIFS and MINIFS give 0 when no
     * numbers are found, while AVERAGE and the AVERAGEIF family give #DIV/0!. COUNT counts text
     * that parses as a number only when it is passed directly, not inside a reference.
     */
    private fun call(node: SheetNode.Call, sheet: SpreadsheetSheet): SheetValue {
        // Arguments are still unevaluated nodes, so each function decides which to evaluate. IF,
        // IFS, SWITCH and CHOOSE evaluate only the branch they pick. IFERROR and IFNA catch an
        // error from their first argument before it reaches value().
        val a = node.args
        // Notes on a few functions. IF with the result argument left out returns TRUE or FALSE.
        // CHOOSE returns the chosen argument unconverted, so it may be a reference. INDEX with a
        // row or column of 0 returns the whole column or row as an area. With two arguments on a
        // one-row table, INDEX reads the second argument as the column. SUBSTITUTE with an
        // occurrence past the last match returns the text unchanged.
        return when (node.name) {
            "TRUE" -> SheetValue.Bool(true)
            "FALSE" -> SheetValue.Bool(false)
            "PI" -> SheetValue.Num(Math.PI)
            "SUM" -> result(numbers(a, sheet).sum())
            "AVERAGE" -> numbers(a, sheet).let { if (it.isEmpty()) fail("#DIV/0!") else result(it.average()) }
            "MEDIAN" -> numbers(a, sheet).sorted().let { values ->
                if (values.isEmpty()) fail("#NUM!")
                else SheetValue.Num(if (values.size % 2 == 1) values[values.size / 2] else (values[values.size / 2 - 1] + values[values.size / 2]) / 2.0)
            }
            "COUNT" -> SheetValue.Num(a.sumOf { node -> eval(node, sheet).let { value -> values(value).count { it is SheetValue.Num || (value !is SheetValue.Area && it is SheetValue.Text && SpreadsheetFormulaEngine.parseNumber(it.value) != null) } } }.toDouble())
            "COUNTA" -> SheetValue.Num(a.sumOf { node -> eval(node, sheet).let { value -> values(value).count { it !is SheetValue.Empty && (it !is SheetValue.Text || it.value.isNotEmpty() || node !is SheetNode.Text) } } }.toDouble())
            "COUNTBLANK" -> SheetValue.Num(a.sumOf { node -> values(eval(node, sheet)).count { it is SheetValue.Empty || it is SheetValue.Text && it.value.isEmpty() } }.toDouble())
            "MIN" -> SheetValue.Num(numbers(a, sheet).minOrNull() ?: 0.0)
            "MAX" -> SheetValue.Num(numbers(a, sheet).maxOrNull() ?: 0.0)
            "ABS" -> { need(a, 1, 1); result(abs(argNumber(a, sheet, 0))) }
            "SQRT" -> { need(a, 1, 1); argNumber(a, sheet, 0).let { if (it < 0) fail("#NUM!") else result(sqrt(it)) } }
            "POWER" -> { need(a, 2, 2); result(Math.pow(argNumber(a, sheet, 0), argNumber(a, sheet, 1))) }
            "MOD" -> { need(a, 2, 2); val divisor = argNumber(a, sheet, 1); if (divisor == 0.0) fail("#DIV/0!"); val number = argNumber(a, sheet, 0); result(number - divisor * floor(number / divisor)) }
            "ROUND" -> { need(a, 1, 2); result(roundTo(argNumber(a, sheet, 0), if (a.size > 1) argNumber(a, sheet, 1).toInt() else 0, RoundMode.Half)) }
            "ROUNDUP" -> { need(a, 1, 2); result(roundTo(argNumber(a, sheet, 0), if (a.size > 1) argNumber(a, sheet, 1).toInt() else 0, RoundMode.Up)) }
            "ROUNDDOWN", "TRUNC" -> { need(a, 1, 2); result(roundTo(argNumber(a, sheet, 0), if (a.size > 1) argNumber(a, sheet, 1).toInt() else 0, RoundMode.Down)) }
            "INT" -> { need(a, 1, 1); result(floor(argNumber(a, sheet, 0))) }
            "SIGN" -> { need(a, 1, 1); result(Math.signum(argNumber(a, sheet, 0))) }
            "PRODUCT" -> numbers(a, sheet).let { if (it.isEmpty()) SheetValue.Num(0.0) else result(it.fold(1.0) { acc, value -> acc * value }) }
            "CEILING" -> { need(a, 1, 2); val significance = if (a.size > 1) argNumber(a, sheet, 1) else 1.0; if (significance == 0.0) SheetValue.Num(0.0) else result(ceil(argNumber(a, sheet, 0) / significance) * significance) }
            "FLOOR" -> { need(a, 1, 2); val significance = if (a.size > 1) argNumber(a, sheet, 1) else 1.0; if (significance == 0.0) fail("#DIV/0!"); result(floor(argNumber(a, sheet, 0) / significance) * significance) }
            "EXP" -> { need(a, 1, 1); result(exp(argNumber(a, sheet, 0))) }
            "LN" -> { need(a, 1, 1); argNumber(a, sheet, 0).let { if (it <= 0) fail("#NUM!") else result(ln(it)) } }
            "LOG" -> { need(a, 1, 2); val number = argNumber(a, sheet, 0); val base = if (a.size > 1) argNumber(a, sheet, 1) else 10.0; if (number <= 0 || base <= 0 || base == 1.0) fail("#NUM!"); result(ln(number) / ln(base)) }
            "LOG10" -> { need(a, 1, 1); argNumber(a, sheet, 0).let { if (it <= 0) fail("#NUM!") else result(log10(it)) } }
            "IF" -> { need(a, 1, 3); if (bool(argValue(a, sheet, 0))) emptyAsZero(argOr(a, sheet, 1, SheetValue.Bool(true))) else emptyAsZero(argOr(a, sheet, 2, SheetValue.Bool(false))) }
            "IFS" -> { if (a.isEmpty() || a.size % 2 != 0) fail("#VALUE!"); a.indices.step(2).firstNotNullOfOrNull { index -> if (bool(argValue(a, sheet, index))) emptyAsZero(argValue(a, sheet, index + 1)) else null } ?: fail("#N/A") }
            "AND" -> SheetValue.Bool(a.all { node -> logicValues(eval(node, sheet)).all { it } })
            "OR" -> SheetValue.Bool(a.any { node -> logicValues(eval(node, sheet)).any { it } })
            "XOR" -> SheetValue.Bool(a.flatMap { node -> logicValues(eval(node, sheet)) }.count { it } % 2 == 1)
            "NOT" -> { need(a, 1, 1); SheetValue.Bool(!bool(argValue(a, sheet, 0))) }
            "SWITCH" -> { need(a, 3); val subject = scalar(argValue(a, sheet, 0)); var index = 1; while (index + 1 < a.size) { if (compare(subject, scalar(argValue(a, sheet, index))) == 0) return emptyAsZero(argValue(a, sheet, index + 1)); index += 2 }; if (index < a.size) emptyAsZero(argValue(a, sheet, index)) else fail("#N/A") }
            "IFERROR" -> { need(a, 2, 2); val value = safe { scalarOrArea(argValue(a, sheet, 0)) }; if (value is SheetValue.Err) emptyAsZero(argValue(a, sheet, 1)) else value }
            "IFNA" -> { need(a, 2, 2); val value = safe { scalarOrArea(argValue(a, sheet, 0)) }; if (value is SheetValue.Err && value.code == "#N/A") emptyAsZero(argValue(a, sheet, 1)) else value }
            "ISBLANK" -> { need(a, 1, 1); SheetValue.Bool(scalarSafe(argValue(a, sheet, 0)) is SheetValue.Empty) }
            "ISNUMBER" -> { need(a, 1, 1); SheetValue.Bool(scalarSafe(argValue(a, sheet, 0)) is SheetValue.Num) }
            "ISTEXT" -> { need(a, 1, 1); SheetValue.Bool(scalarSafe(argValue(a, sheet, 0)) is SheetValue.Text) }
            "ISERROR" -> { need(a, 1, 1); val value = try { scalar(argValue(a, sheet, 0)) } catch (error: SheetErrorException) { SheetValue.Err(error.code) }; SheetValue.Bool(value is SheetValue.Err) }
            "ISNA" -> { need(a, 1, 1); val value = try { scalar(argValue(a, sheet, 0)) } catch (error: SheetErrorException) { SheetValue.Err(error.code) }; SheetValue.Bool(value is SheetValue.Err && value.code == "#N/A") }
            "ISLOGICAL" -> { need(a, 1, 1); SheetValue.Bool(scalarSafe(argValue(a, sheet, 0)) is SheetValue.Bool) }
            "NA" -> SheetValue.Err("#N/A")
            "CHOOSE" -> { need(a, 2); val index = argNumber(a, sheet, 0).toInt(); if (index < 1 || index >= a.size) fail("#VALUE!"); argValue(a, sheet, index) }
            "VALUE" -> { need(a, 1, 1); SheetValue.Num(numberValue(SheetValue.Text(argText(a, sheet, 0)))) }
            "TEXT" -> { need(a, 2, 2); SheetValue.Text(SpreadsheetNumberFormat.pattern(numberValue(argValue(a, sheet, 0)), argText(a, sheet, 1))) }
            "LEN" -> { need(a, 1, 1); SheetValue.Num(argText(a, sheet, 0).length.toDouble()) }
            "LEFT" -> { need(a, 1, 2); val value = argText(a, sheet, 0); val length = if (a.size > 1) argNumber(a, sheet, 1).toInt() else 1; if (length < 0) fail("#VALUE!"); SheetValue.Text(value.take(length)) }
            "RIGHT" -> { need(a, 1, 2); val value = argText(a, sheet, 0); val length = if (a.size > 1) argNumber(a, sheet, 1).toInt() else 1; if (length < 0) fail("#VALUE!"); SheetValue.Text(value.takeLast(length)) }
            "MID" -> { need(a, 3, 3); val value = argText(a, sheet, 0); val start = argNumber(a, sheet, 1).toInt(); val length = argNumber(a, sheet, 2).toInt(); if (start < 1 || length < 0) fail("#VALUE!"); SheetValue.Text(if (start > value.length) "" else value.substring(start - 1, min(value.length, start - 1 + length))) }
            "CONCATENATE", "CONCAT" -> SheetValue.Text(a.joinToString("") { arg -> values(eval(arg, sheet)).joinToString("") { text(it) } })
            "TEXTJOIN" -> { need(a, 3); val separator = argText(a, sheet, 0); val skipEmpty = bool(argValue(a, sheet, 1)); val pieces = buildList { for (index in 2 until a.size) addAll(values(argValue(a, sheet, index))) }.map { text(it) }.filter { !skipEmpty || it.isNotEmpty() }; SheetValue.Text(pieces.joinToString(separator)) }
            "UPPER" -> { need(a, 1, 1); SheetValue.Text(argText(a, sheet, 0).uppercase(Locale.ROOT)) }
            "LOWER" -> { need(a, 1, 1); SheetValue.Text(argText(a, sheet, 0).lowercase(Locale.ROOT)) }
            "PROPER" -> { need(a, 1, 1); SheetValue.Text(argText(a, sheet, 0).lowercase(Locale.ROOT).split(" ").joinToString(" ") { word -> if (word.isEmpty()) word else word.first().titlecase() + word.drop(1) }) }
            "TRIM" -> { need(a, 1, 1); SheetValue.Text(argText(a, sheet, 0).trim().replace(Regex(" +"), " ")) }
            "EXACT" -> { need(a, 2, 2); SheetValue.Bool(argText(a, sheet, 0) == argText(a, sheet, 1)) }
            "FIND", "SEARCH" -> { need(a, 2, 3); val needle = argText(a, sheet, 0); val haystack = argText(a, sheet, 1); val start = if (a.size > 2) argNumber(a, sheet, 2).toInt() - 1 else 0; if (start !in 0..haystack.length) fail("#VALUE!"); val index = if (node.name == "FIND") haystack.indexOf(needle, start, false) else haystack.indexOf(needle, start, true); if (index < 0) fail("#VALUE!") else SheetValue.Num((index + 1).toDouble()) }
            "SUBSTITUTE" -> { need(a, 3, 4); val value = argText(a, sheet, 0); val old = argText(a, sheet, 1); val new = argText(a, sheet, 2); if (old.isEmpty()) SheetValue.Text(value) else if (a.size == 4) { val occurrence = argNumber(a, sheet, 3).toInt(); if (occurrence < 1) fail("#VALUE!"); var start = -1; repeat(occurrence) { start = value.indexOf(old, start + 1, false); if (start < 0) return@call SheetValue.Text(value) }; SheetValue.Text(value.substring(0, start) + new + value.substring(start + old.length)) } else SheetValue.Text(value.replace(old, new, false)) }
            "REPLACE" -> { need(a, 4, 4); val value = argText(a, sheet, 0); val start = argNumber(a, sheet, 1).toInt() - 1; val length = argNumber(a, sheet, 2).toInt(); if (start < 0 || length < 0) fail("#VALUE!"); val cut = start.coerceAtMost(value.length); SheetValue.Text(value.substring(0, cut) + argText(a, sheet, 3) + value.substring(min(value.length, cut + length))) }
            "REPT" -> { need(a, 2, 2); val count = argNumber(a, sheet, 1).toInt(); if (count !in 0..10_000) fail("#VALUE!") else SheetValue.Text(argText(a, sheet, 0).repeat(count)) }
            "CHAR" -> { need(a, 1, 1); SheetValue.Text(argNumber(a, sheet, 0).toInt().toChar().toString()) }
            "VLOOKUP", "HLOOKUP" -> {
                // When the fourth argument is left out, the lookup is approximate. The key is
                // searched in the first column for VLOOKUP or the first row for HLOOKUP. The
                // result index counts from 1 within the table.
                need(a, 3, 4); val key = scalar(argValue(a, sheet, 0)); val table = area(argValue(a, sheet, 1)); val index = argNumber(a, sheet, 2).toInt(); val approximate = a.size < 4 || bool(argValue(a, sheet, 3)); val vertical = node.name == "VLOOKUP"
                // An index outside the table width (VLOOKUP) or height (HLOOKUP) is a #REF! error.
                // A missing key is reported separately, as #N/A from lookupIndex.
                if (index !in 1..(if (vertical) table.columns else table.rows)) fail("#REF!")
                // Approximate mode searches with type 1. For example, VLOOKUP(7, table, 2) with
                // first-column keys 1, 5, 10 finds position 1, the last key below 7, and returns
                // that row's second cell.
                val position = lookupIndex(key, if (vertical) table.rows else table.columns, { if (vertical) cellValue(table.sheet, table.r1 + it, table.c1) else cellValue(table.sheet, table.r1, table.c1 + it) }, if (approximate) 1 else 0)
                if (vertical) emptyAsZero(cellValue(table.sheet, table.r1 + position, table.c1 + index - 1)) else emptyAsZero(cellValue(table.sheet, table.r1 + index - 1, table.c1 + position))
            }
            "XLOOKUP" -> {
                // XLOOKUP always matches exactly (type 0). The search mode arguments beyond the
                // fourth pass the count check but are not read.
                need(a, 3, 5); val key = scalar(argValue(a, sheet, 0)); val keys = area(argValue(a, sheet, 1)); val results = area(argValue(a, sheet, 2))
                // Keys must form a single row or column. Results are read in the same direction as
                // the keys.
                if (keys.rows != 1 && keys.columns != 1) fail("#VALUE!")
                // A missing key falls back to the fourth argument when one is given.
                val position = try { lookupIndex(key, maxOf(keys.rows, keys.columns), { if (keys.columns == 1) cellValue(keys.sheet, keys.r1 + it, keys.c1) else cellValue(keys.sheet, keys.r1, keys.c1 + it) }, 0) } catch (error: SheetErrorException) { if (a.size <= 3) throw error; return emptyAsZero(argValue(a, sheet, 3)) }
                // Keys in a column pick a row of the results: a one-column result gives one value,
                // and a wider result gives that whole row as an area.
                if (keys.columns == 1) {
                    if (results.columns == 1) emptyAsZero(cellValue(results.sheet, results.r1 + position, results.c1)) else SheetValue.Area(results.sheet, results.r1 + position, results.c1, results.r1 + position, results.c2)
                } else if (results.rows == 1) {
                    // Keys in a row pick a column; a one-row result gives the single cell at that
                    // position.
                    emptyAsZero(cellValue(results.sheet, results.r1, results.c1 + position))
                } else {
                    // A multi-row result with row keys gives the whole matching column as an area.
                    SheetValue.Area(results.sheet, results.r1, results.c1 + position, results.r2, results.c1 + position)
                }
            }
            "INDEX" -> { need(a, 2, 3); var table = area(argValue(a, sheet, 0)); var row = argNumber(a, sheet, 1).toInt(); var column = if (a.size > 2) argNumber(a, sheet, 2).toInt() else 1; if (a.size == 2 && table.rows == 1) { column = row; row = 1 }; if (row !in 0..table.rows || column !in 0..table.columns) fail("#REF!"); if (row != 0 || column != 0) table = if (row == 0) SheetValue.Area(table.sheet, table.r1, table.c1 + column - 1, table.r2, table.c1 + column - 1) else if (column == 0) SheetValue.Area(table.sheet, table.r1 + row - 1, table.c1, table.r1 + row - 1, table.c2) else SheetValue.Area(table.sheet, table.r1 + row - 1, table.c1 + column - 1, table.r1 + row - 1, table.c1 + column - 1); table }
            "MATCH" -> { need(a, 2, 3); val key = scalar(argValue(a, sheet, 0)); val area = area(argValue(a, sheet, 1)); if (area.rows != 1 && area.columns != 1) fail("#N/A"); val type = if (a.size > 2) argNumber(a, sheet, 2).toInt() else 1; result(1.0 + lookupIndex(key, maxOf(area.rows, area.columns), { if (area.columns == 1) cellValue(area.sheet, area.r1 + it, area.c1) else cellValue(area.sheet, area.r1, area.c1 + it) }, type)) }
            "ROW" -> { if (a.isEmpty()) fail("#VALUE!"); SheetValue.Num((area(argValue(a, sheet, 0)).r1 + 1).toDouble()) }
            "COLUMN" -> { if (a.isEmpty()) fail("#VALUE!"); SheetValue.Num((area(argValue(a, sheet, 0)).c1 + 1).toDouble()) }
            "ROWS" -> { need(a, 1, 1); SheetValue.Num(area(argValue(a, sheet, 0)).rows.toDouble()) }
            "COLUMNS" -> { need(a, 1, 1); SheetValue.Num(area(argValue(a, sheet, 0)).columns.toDouble()) }
            "LARGE", "SMALL" -> { need(a, 2, 2); val values = numbers(listOf(a[0]), sheet).let { if (node.name == "LARGE") it.sortedDescending() else it.sorted() }; val rank = argNumber(a, sheet, 1).toInt(); if (rank !in 1..values.size) fail("#NUM!") else SheetValue.Num(values[rank - 1]) }
            "RANK", "RANK.EQ" -> { need(a, 2, 3); val target = argNumber(a, sheet, 0); val values = numbers(listOf(a[1]), sheet); if (target !in values) fail("#N/A"); val descending = a.size <= 2 || argNumber(a, sheet, 2) == 0.0; SheetValue.Num((1 + values.count { if (descending) it > target else it < target }).toDouble()) }
            "MODE", "MODE.SNGL" -> numbers(a, sheet).let { values ->
                val grouped = values.groupingBy { it }.eachCount()
                // With no numbers at all there is no maximum, so the result is #N/A.
                val maximum = grouped.maxByOrNull { it.value } ?: fail("#N/A")
                // A value must occur at least twice. Ties go to the value that comes first in the
                // original order: for 3, 5, 5, 3 both counts are 2, so the result is 3.
                if (maximum.value < 2) fail("#N/A") else SheetValue.Num(values.first { grouped[it] == maximum.value })
            }
            "STDEV", "STDEVP", "VAR", "VARP", "STDEV.P", "STDEV.S", "VAR.P", "VAR.S" -> {
                // Names ending in "P" (STDEVP, VARP, STDEV.P, VAR.P) divide by n; the rest divide
                // by n - 1. For example, for 2, 4, 6 the sum of squared deviations is 8, giving a
                // sample variance of 4 and a population variance of 8/3.
                val values = numbers(a, sheet); val population = node.name.endsWith("P"); val denominator = values.size - if (population) 0 else 1
                // The sample forms need at least two numbers and the population forms at least
                // one; otherwise the denominator is not positive and the result is #DIV/0!.
                if (denominator <= 0) fail("#DIV/0!"); val average = values.average(); val variance = values.sumOf { (it - average) * (it - average) } / denominator; result(if (node.name.startsWith("STDEV")) sqrt(variance) else variance)
            }
            "TODAY" -> SheetValue.Num(SpreadsheetFormulaEngine.dateSerial(LocalDate.now()))
            "NOW" -> SheetValue.Num(SpreadsheetFormulaEngine.dateTimeSerial(LocalDateTime.now()))
            "DATE" -> { need(a, 3, 3); val date = runCatching { LocalDate.of(argNumber(a, sheet, 0).toInt(), 1, 1).plusMonths(argNumber(a, sheet, 1).toLong() - 1).plusDays(argNumber(a, sheet, 2).toLong() - 1) }.getOrElse { fail("#NUM!") }; SheetValue.Num(SpreadsheetFormulaEngine.dateSerial(date)) }
            "YEAR" -> { need(a, 1, 1); SheetValue.Num(date(argNumber(a, sheet, 0)).year.toDouble()) }
            "MONTH" -> { need(a, 1, 1); SheetValue.Num(date(argNumber(a, sheet, 0)).monthValue.toDouble()) }
            "DAY" -> { need(a, 1, 1); SheetValue.Num(date(argNumber(a, sheet, 0)).dayOfMonth.toDouble()) }
            "DATEDIF" -> { need(a, 3, 3); val start = date(argNumber(a, sheet, 0)); val end = date(argNumber(a, sheet, 1)); if (end.isBefore(start)) fail("#NUM!"); SheetValue.Num(when (argText(a, sheet, 2).uppercase(Locale.ROOT)) { "D" -> ChronoUnit.DAYS.between(start, end).toDouble(); "M" -> ChronoUnit.MONTHS.between(start, end).toDouble(); "Y" -> ChronoUnit.YEARS.between(start, end).toDouble(); else -> fail("#NUM!") }) }
            "EDATE" -> { need(a, 2, 2); SheetValue.Num(SpreadsheetFormulaEngine.dateSerial(date(argNumber(a, sheet, 0)).plusMonths(argNumber(a, sheet, 1).toLong()))) }
            "EOMONTH" -> { need(a, 2, 2); val base = date(argNumber(a, sheet, 0)).plusMonths(argNumber(a, sheet, 1).toLong()); SheetValue.Num(SpreadsheetFormulaEngine.dateSerial(base.withDayOfMonth(base.lengthOfMonth()))) }
            "WEEKDAY" -> { need(a, 1, 2); val day = date(argNumber(a, sheet, 0)).dayOfWeek.value; val type = if (a.size > 1) argNumber(a, sheet, 1).toInt() else 1; SheetValue.Num((when (type) { 2 -> day; 3 -> day - 1; else -> 1 + day % 7 }).toDouble()) }
            "DAYS" -> { need(a, 2, 2); SheetValue.Num(floor(argNumber(a, sheet, 0)) - floor(argNumber(a, sheet, 1))) }
            "SUMIF", "AVERAGEIF" -> {
                // The sum area keeps only its top-left corner and takes the criteria area's shape.
                // For example, SUMIF(A1:A3, ">1", C5) adds from C5:C7.
                need(a, 2, 3); val base = area(argValue(a, sheet, 0)); val sums = if (a.size > 2) area(argValue(a, sheet, 2)).let { source -> SheetValue.Area(source.sheet, source.r1, source.c1, source.r1 + base.rows - 1, source.c1 + base.columns - 1) } else base
                // Hits are offsets, so non-numeric cells in the sum area are skipped even where
                // the criterion matches.
                val search = criteriaHits(listOf(base to argValue(a, sheet, 1))); val selected = numbersAt(sums, search)
                // AVERAGEIF with no numeric hits gives #DIV/0!, while SUMIF gives 0.
                if (node.name == "SUMIF") result(selected.sum()) else if (selected.isEmpty()) fail("#DIV/0!") else result(selected.average())
            }
            "SUMIFS", "AVERAGEIFS", "MAXIFS", "MINIFS" -> {
                // The first argument is the value area, followed by area and criteria pairs, so
                // the count must be odd and at least 3. Every criteria area must match the first
                // criteria area's shape.
                if (a.size < 3 || a.size % 2 != 1) fail("#VALUE!"); val values = area(argValue(a, sheet, 0)); val pairs = (1 until a.size step 2).map { area(argValue(a, sheet, it)) to argValue(a, sheet, it + 1) }; val selected = numbersAt(values, criteriaHits(pairs))
                // MAXIFS and MINIFS give 0, not an error, when no cell qualifies.
                when (node.name) { "SUMIFS" -> result(selected.sum()); "AVERAGEIFS" -> if (selected.isEmpty()) fail("#DIV/0!") else result(selected.average()); "MAXIFS" -> SheetValue.Num(selected.maxOrNull() ?: 0.0); else -> SheetValue.Num(selected.minOrNull() ?: 0.0) }
            }
            "COUNTIF" -> { need(a, 2, 2); SheetValue.Num(criteriaHits(listOf(area(argValue(a, sheet, 0)) to argValue(a, sheet, 1))).size.toDouble()) }
            "COUNTIFS" -> { if (a.size < 2 || a.size % 2 != 0) fail("#VALUE!"); SheetValue.Num(criteriaHits((0 until a.size step 2).map { area(argValue(a, sheet, it)) to argValue(a, sheet, it + 1) }).size.toDouble()) }
            "SUMPRODUCT" -> { need(a, 1); val areas = a.map { area(eval(it, sheet)) }; val first = areas.first(); if (areas.any { it.rows != first.rows || it.columns != first.columns }) fail("#VALUE!"); var total = 0.0; for (row in 0 until first.rows) for (column in 0 until first.columns) { var product = 1.0; for (source in areas) product *= (cellValue(source.sheet, source.r1 + row, source.c1 + column) as? SheetValue.Num)?.value ?: 0.0; total += product }; result(total) }
            else -> fail("#NAME?")
        }
    }

    /**
     * A missing argument fails with #VALUE! instead of throwing an index exception.
     */
    private fun argValue(args: List<SheetNode>, sheet: SpreadsheetSheet, index: Int): SheetValue =
        if (index in args.indices) eval(args[index], sheet) else fail("#VALUE!")

    /**
     * Lets a left-out optional argument take a default, as IF does with TRUE and FALSE.
     */
    private fun argOr(args: List<SheetNode>, sheet: SpreadsheetSheet, index: Int, default: SheetValue): SheetValue =
        if (index in args.indices) eval(args[index], sheet) else default

    private fun argNumber(args: List<SheetNode>, sheet: SpreadsheetSheet, index: Int): Double = numberValue(argValue(args, sheet, index))
    private fun argText(args: List<SheetNode>, sheet: SpreadsheetSheet, index: Int): String = text(argValue(args, sheet, index))
    /**
     * The upper bound defaults to unlimited, so need(a, 3) only sets a minimum.
     */
    private fun need(args: List<SheetNode>, min: Int, max: Int = Int.MAX_VALUE) { if (args.size !in min..max) fail("#VALUE!") }
    /**
     * Every numeric result routed through here is checked, so overflow or an invalid operation
     * gives #NUM! instead of storing NaN or infinity.
     */
    private fun result(value: Double): SheetValue { if (value.isNaN() || value.isInfinite()) fail("#NUM!"); return SheetValue.Num(value) }
    /**
     * Used wherever a result comes straight from a cell, so that blank cells read as 0, the same
     * as in value().
     */
    private fun emptyAsZero(value: SheetValue): SheetValue = if (value is SheetValue.Empty) SheetValue.Num(0.0) else value
    /**
     * Unlike scalar(), a larger area is passed through unchanged instead of failing, and an error
     * value is raised instead of returned. This lets IFERROR replace it.
     */
    private fun scalarOrArea(value: SheetValue): SheetValue = if (value is SheetValue.Area) {
        if (value.rows == 1 && value.columns == 1) cellValue(value.sheet, value.r1, value.c1).also { if (it is SheetValue.Err) fail(it.code) } else value
    } else if (value is SheetValue.Err) fail(value.code) else value
    /**
     * Returns a raised error as an Err value, so the IS… tests can inspect the outcome without
     * aborting the formula.
     */
    private fun scalarSafe(value: SheetValue): SheetValue = try { scalar(value) } catch (error: SheetErrorException) { SheetValue.Err(error.code) }
    /**
     * Catches only error codes raised by this evaluator. Other runtime exceptions still reach
     * value() and become #VALUE!.
     */
    private fun safe(body: () -> SheetValue): SheetValue = try { body() } catch (error: SheetErrorException) { SheetValue.Err(error.code) }

    /**
     * Inside an area, only booleans and numbers are used and text or blank cells are skipped. An
     * area with none left gives an empty list, so AND of it is TRUE and OR of it is FALSE. A
     * direct value must convert through bool().
     */
    private fun logicValues(value: SheetValue): List<Boolean> = if (value is SheetValue.Area) {
        values(value).mapNotNull { candidate -> when (candidate) { is SheetValue.Bool -> candidate.value; is SheetValue.Num -> candidate.value != 0.0; is SheetValue.Err -> fail(candidate.code); else -> null } }
    } else listOf(bool(value))

    /**
     * Converts a serial to a calendar date for the date functions. Serials below 0 or above
     * 2,958,465 fail with #NUM!.
     */
    private fun date(serial: Double): LocalDate {
        if (serial < 0 || serial > 2_958_465) fail("#NUM!")
        return SpreadsheetFormulaEngine.dateFromSerial(serial)
    }

    // type 0 needs an exact match; otherwise the last candidate below (type > 0) or above (type < 0) the key is used.
    private fun lookupIndex(key: SheetValue, count: Int, at: (Int) -> SheetValue, type: Int): Int {
        // An error used as the key raises its own code instead of being searched for.
        if (key is SheetValue.Err) fail(key.code)
        if (type == 0) {
            // An exact match on a text key goes through the criteria matcher with an "=" prefix,
            // so '*', '?' and '~' in the key act as wildcards and case is ignored. For example,
            // "ab*" finds "ABC". Only text cells can match such a key.
            val wildcard = (key as? SheetValue.Text)?.let { matcher(SheetValue.Text("=${it.value}")) }
            for (index in 0 until count) {
                val candidate = at(index)
                if (wildcard != null) { if (candidate is SheetValue.Text && wildcard(candidate)) return index }
                else if (candidate !is SheetValue.Empty && candidate !is SheetValue.Err && compare(candidate, key) == 0) return index
            }
            // No exact match anywhere in the range gives #N/A.
            fail("#N/A")
        }
        // The approximate scan goes through every candidate and keeps the last one on the wanted
        // side of the key, without assuming the range is sorted. For example, keys 1, 9, 3 with
        // key 5 and type 1 give index 2.
        var result = -1
        for (index in 0 until count) {
            val candidate = at(index)
            if (candidate is SheetValue.Empty || candidate is SheetValue.Err) continue
            // Text candidates are only compared with a text key, and non-text candidates only with
            // a non-text key. This stops text from counting as larger than every number.
            if (candidate is SheetValue.Text != key is SheetValue.Text) continue
            val comparison = compare(candidate, key)
            // An equal candidate ends the scan at once, even if a later one is also on the wanted
            // side.
            if (comparison == 0) return index
            if (type > 0 && comparison < 0) result = index
            if (type < 0 && comparison > 0) result = index
        }
        // When no candidate lies on the wanted side of the key, the result is #N/A.
        return if (result >= 0) result else fail("#N/A")
    }

    /**
     * Digits past 15 in either direction are clamped. Negative digits round to the left of the
     * decimal point: 1234.5 with -2 digits gives 1200.
     */
    private fun roundTo(value: Double, digits: Int, mode: RoundMode): Double {
        val safeDigits = digits.coerceIn(-15, 15)
        // Building the decimal from the string form uses the shortest decimal text of the double,
        // so 2.675 rounds half-up to 2.68 instead of following its binary value.
        val decimal = BigDecimal(value.toString())
        // UP and DOWN act relative to zero, not to the number line. ROUNDUP(-1.21, 1) gives -1.3,
        // and ROUNDDOWN(-1.29, 1) gives -1.2.
        return decimal.setScale(safeDigits, when (mode) { RoundMode.Half -> RoundingMode.HALF_UP; RoundMode.Up -> RoundingMode.UP; RoundMode.Down -> RoundingMode.DOWN }).toDouble()
    }

    /**
     * Selects the rounding rule roundTo applies: ROUND uses Half, ROUNDUP uses Up, and ROUNDDOWN
     * and TRUNC use Down.
     */
    private enum class RoundMode { Half, Up, Down }
}
