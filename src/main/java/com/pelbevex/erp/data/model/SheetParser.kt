/*
 * Turns a formula string into a SheetNode tree by recursive descent over the tokens from
 * SheetTokenizer. Each precedence level is a method that takes its operands from the next tighter
 * level and loops on its own operators, so chains fold to the left. The levels run from comparison
 * to &, then + and -, then * and /, then ^, then unary sign, then postfix %, then primary. The
 * only state is the token list and the cursor pos, which peek reads and next advances. Malformed
 * input goes to fail with a spreadsheet error code.
 */
package com.pelbevex.erp.data.model

class SheetParser(source: String) {
    private val tokens = SheetTokenizer.tokenize(source)
    private var pos = 0

    fun parse(): SheetNode {
        val root = comparison()
        // Leftover tokens, such as the second number in "1 2", make the whole formula #VALUE!
        // instead of being ignored.
        if (peek().kind != SheetTokenKind.End) fail("#VALUE!")
        return root
    }

    private fun peek(): SheetToken = tokens[pos]
    private fun next(): SheetToken = tokens[pos++]
    private fun isOp(vararg ops: String) = peek().kind == SheetTokenKind.Operator && peek().text in ops

    private fun comparison(): SheetNode {
        var node = concat()
        while (isOp("=", "<>", "<", ">", "<=", ">=")) {
            val op = next().text
            node = SheetNode.Binary(op, node, concat())
        }
        return node
    }

    private fun concat(): SheetNode {
        var node = additive()
        while (isOp("&")) {
            next()
            node = SheetNode.Binary("&", node, additive())
        }
        return node
    }

    private fun additive(): SheetNode {
        var node = multiplicative()
        while (isOp("+", "-")) {
            val op = next().text
            node = SheetNode.Binary(op, node, multiplicative())
        }
        return node
    }

    private fun multiplicative(): SheetNode {
        var node = power()
        while (isOp("*", "/")) {
            val op = next().text
            node = SheetNode.Binary(op, node, power())
        }
        return node
    }

    /**
     * Operands come from unary, so a sign binds tighter than ^, and -2^2 parses as (-2)^2. The
     * loop makes ^ left-associative, so 2^3^2 is (2^3)^2.
     */
    private fun power(): SheetNode {
        var node = unary()
        while (isOp("^")) {
            next()
            node = SheetNode.Binary("^", node, unary())
        }
        return node
    }

    private fun unary(): SheetNode {
        if (isOp("-", "+")) {
            val op = next().text
            val operand = unary()
            // Unary plus is dropped and only its operand is kept, while "--A1" nests two Unary
            // nodes.
            return if (op == "-") SheetNode.Unary("-", operand) else operand
        }
        return postfix()
    }

    private fun postfix(): SheetNode {
        var node = primary()
        // Repeated % stacks, so 50%% becomes Percent(Percent(50)).
        while (isOp("%")) {
            next()
            node = SheetNode.Percent(node)
        }
        return node
    }

    private fun primary(): SheetNode {
        val token = next()
        return when (token.kind) {
            SheetTokenKind.Number -> {
                // A bare digit run followed by a colon starts a whole-row range. "3:5" gives rows
                // 2 to 4 across columns 0 to Int.MAX_VALUE, and the ends are swapped if they are
                // written in reverse.
                if (peek().kind == SheetTokenKind.Colon && token.text.all { it.isDigit() }) {
                    next()
                    val end = next()
                    val row1 = token.text.toInt() - 1
                    val row2 = (end.text.replace("$", "").toIntOrNull() ?: fail("#REF!")) - 1
                    SheetNode.Range(null, minOf(row1, row2), 0, maxOf(row1, row2), Int.MAX_VALUE)
                } else {
                    SheetNode.Number(token.text.toDoubleOrNull() ?: fail("#VALUE!"))
                }
            }
            SheetTokenKind.Text -> SheetNode.Text(token.text)
            SheetTokenKind.LeftParen -> {
                val inner = comparison()
                if (next().kind != SheetTokenKind.RightParen) fail("#VALUE!")
                inner
            }
            SheetTokenKind.SheetPrefix -> {
                val ref = next()
                reference(token.text, ref) ?: fail("#REF!")
            }
            SheetTokenKind.Name -> {
                when {
                    // A name starting with # is kept as an uppercased error literal.
                    token.text.startsWith("#") -> SheetNode.Error(token.text.uppercase())
                    peek().kind == SheetTokenKind.LeftParen -> {
                        next()
                        val args = mutableListOf<SheetNode>()
                        // An immediate ) means zero arguments; otherwise each separator-delimited
                        // slot yields one argument.
                        if (peek().kind != SheetTokenKind.RightParen) {
                            while (true) {
                                // Allow empty arguments: IF(a,b,) or IF(a,,b)
                                if (peek().kind == SheetTokenKind.Separator ||
                                    peek().kind == SheetTokenKind.RightParen) {
                                    // The placeholder is an empty Text node.
                                    args.add(SheetNode.Text(""))
                                } else {
                                    args.add(comparison())
                                }
                                if (peek().kind != SheetTokenKind.Separator) break
                                next()
                            }
                        }
                        if (next().kind != SheetTokenKind.RightParen) fail("#VALUE!")
                        // Names are uppercased and then lose an _XLFN. prefix, so _xlfn.concat
                        // becomes CONCAT.
                        SheetNode.Call(token.text.uppercase().removePrefix("_XLFN."), args)
                    }
                    token.text.uppercase() == "TRUE" -> SheetNode.Bool(true)
                    token.text.uppercase() == "FALSE" -> SheetNode.Bool(false)
                    else -> reference(null, token) ?: fail("#NAME?")
                }
            }
            else -> fail("#VALUE!")
        }
    }

    /**
     * Returns a cell or range node, or null so the caller can choose the error code. With a colon,
     * the pair is tried first as two cells, then as two whole columns, then as two row numbers.
     * Every range is normalized so its first corner is the smaller one, so B3:A1 equals A1:B3, and
     * unbounded sides use Int.MAX_VALUE.
     */
    private fun reference(sheet: String?, token: SheetToken): SheetNode? {
        if (token.kind != SheetTokenKind.Name && token.kind != SheetTokenKind.Number) return null
        val first = token.text
        if (peek().kind == SheetTokenKind.Colon) {
            next()
            var second = next()
            // A sheet prefix on the second end is skipped, so the range keeps the first end's
            // sheet.
            if (second.kind == SheetTokenKind.SheetPrefix) second = next()
            if (cellPattern.matchEntire(first) != null && cellPattern.matchEntire(second.text) != null) {
                val (r1, c1) = SpreadsheetFormulaEngine.parseRef(first) ?: return null
                val (r2, c2) = SpreadsheetFormulaEngine.parseRef(second.text) ?: return null
                return SheetNode.Range(sheet, minOf(r1, r2), minOf(c1, c2), maxOf(r1, r2), maxOf(c1, c2))
            }
            val column1 = columnPattern.matchEntire(first)
            val column2 = columnPattern.matchEntire(second.text)
            if (column1 != null && column2 != null) {
                val c1 = SpreadsheetFormulaEngine.columnIndex(column1.groupValues[1])
                val c2 = SpreadsheetFormulaEngine.columnIndex(column2.groupValues[1])
                return SheetNode.Range(sheet, 0, minOf(c1, c2), Int.MAX_VALUE, maxOf(c1, c2))
            }
            val row1 = first.replace("$", "").toIntOrNull()
            val row2 = second.text.replace("$", "").toIntOrNull()
            if (row1 != null && row2 != null) {
                // Row numbers in the text count from one, hence the minus one, so "$2:$4" gives
                // rows 1 to 3.
                return SheetNode.Range(sheet, minOf(row1, row2) - 1, 0, maxOf(row1, row2) - 1, Int.MAX_VALUE)
            }
            return null
        }
        if (cellPattern.matchEntire(first) == null) return null
        val (row, column) = SpreadsheetFormulaEngine.parseRef(first) ?: return null
        return SheetNode.Cell(sheet, row, column)
    }
}
