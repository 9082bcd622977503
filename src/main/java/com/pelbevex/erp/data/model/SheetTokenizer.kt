/*
 * Splits a formula string into a flat list of tokens by scanning left to right with one index and
 * choosing a branch from the current character. Each token carries its kind, its text and its
 * start and end offsets in the source. The list always ends with an End token placed at the source
 * length. Quoted strings and quoted sheet names unescape doubled quotes, and a bare name directly
 * followed by '!' becomes a sheet prefix. Unclosed quotes and unknown characters go to fail with
 * an error code.
 */
package com.pelbevex.erp.data.model

object SheetTokenizer {
    /**
     * Two-character operators are checked before single ones, so "<=" is never split into "<" and
     * "=".
     */
    private val operatorPairs = setOf("<=", ">=", "<>")

    fun tokenize(source: String): List<SheetToken> {
        val out = mutableListOf<SheetToken>()
        var index = 0
        // The label lets the quoted-literal loops resume the main scan once the closing quote has
        // been consumed.
        outer@ while (index < source.length) {
            val ch = source[index]
            when {
                ch.isWhitespace() -> index++
                ch == '"' -> {
                    // The token span starts at the opening quote and ends after the closing one,
                    // while the text holds only the unescaped contents; for example, "a""b" gives
                    // the text a"b.
                    val start = index
                    val text = StringBuilder()
                    index++
                    while (index < source.length) {
                        if (source[index] == '"') {
                            // A doubled quote inside a string literal is an escaped quote
                            if (index + 1 < source.length && source[index + 1] == '"') {
                                text.append('"')
                                index += 2
                                continue
                            }
                            index++
                            out.add(SheetToken(SheetTokenKind.Text, text.toString(), start, index))
                            continue@outer
                        }
                        text.append(source[index])
                        index++
                    }
                    // This is reached only when the source ends before a closing quote.
                    fail("#VALUE!")
                }
                ch == '\'' -> {
                    val start = index
                    val name = StringBuilder()
                    index++
                    while (index < source.length) {
                        if (source[index] == '\'') {
                            if (index + 1 < source.length && source[index + 1] == '\'') {
                                name.append('\'')
                                index += 2
                                continue
                            }
                            index++
                            if (index >= source.length || source[index] != '!') fail("#REF!")
                            index++
                            out.add(SheetToken(SheetTokenKind.SheetPrefix, name.toString(), start, index))
                            continue@outer
                        }
                        name.append(source[index])
                        index++
                    }
                    fail("#REF!")
                }
                // A leading dot counts as a number only when a digit follows, so .5 is a number.
                ch.isDigit() || (ch == '.' && index + 1 < source.length && source[index + 1].isDigit()) -> {
                    val start = index
                    // Digits and dots are taken greedily, with no check for a single dot, so 1.2.3
                    // becomes one Number token.
                    while (index < source.length && (source[index].isDigit() || source[index] == '.')) index++
                    if (index < source.length && (source[index] == 'e' || source[index] == 'E') &&
                        index + 1 < source.length && (source[index + 1].isDigit() || (source[index + 1] in "+-" && index + 2 < source.length && source[index + 2].isDigit()))
                    ) {
                        // The exponent is consumed only when a digit, or a sign and then a digit,
                        // follows the e. For example, 2E-3 is one token, while in 2e the number
                        // stops at 2 and the e starts a Name.
                        index += 2
                        while (index < source.length && source[index].isDigit()) index++
                    }
                    out.add(SheetToken(SheetTokenKind.Number, source.substring(start, index), start, index))
                }
                ch.isLetter() || ch == '_' || ch == '$' -> {
                    val start = index
                    // Dots and dollar signs stay inside the token, so $A$1 and A.B each come out
                    // as a single Name.
                    while (index < source.length && (source[index].isLetterOrDigit() || source[index] == '_' || source[index] == '$' || source[index] == '.')) index++
                    val text = source.substring(start, index)
                    // The '!' is part of the span but not the text, so Sheet1!A1 yields a prefix
                    // Sheet1 and then a Name A1.
                    if (index < source.length && source[index] == '!') {
                        index++
                        out.add(SheetToken(SheetTokenKind.SheetPrefix, text, start, index))
                    } else {
                        out.add(SheetToken(SheetTokenKind.Name, text, start, index))
                    }
                }
                ch == '(' -> { out.add(SheetToken(SheetTokenKind.LeftParen, "(", index, index + 1)); index++ }
                ch == ')' -> { out.add(SheetToken(SheetTokenKind.RightParen, ")", index, index + 1)); index++ }
                // A comma, a semicolon and the Arabic comma all become a Separator whose text is
                // ",", so later stages see one form.
                ch == ',' || ch == ';' || ch == '\u060c' -> { out.add(SheetToken(SheetTokenKind.Separator, ",", index, index + 1)); index++ }
                ch == ':' -> { out.add(SheetToken(SheetTokenKind.Colon, ":", index, index + 1)); index++ }
                ch == '#' -> {
                    val start = index
                    index++
                    while (index < source.length && (source[index].isLetterOrDigit() || source[index] in "/!?" )) index++
                    out.add(SheetToken(SheetTokenKind.Name, source.substring(start, index), start, index))
                }
                // This branch must come before the single-character operator branch.
                index + 1 < source.length && source.substring(index, index + 2) in operatorPairs -> {
                    out.add(SheetToken(SheetTokenKind.Operator, source.substring(index, index + 2), index, index + 2))
                    index += 2
                }
                ch in "+-*/^&=<>%" -> { out.add(SheetToken(SheetTokenKind.Operator, ch.toString(), index, index + 1)); index++ }
                else -> fail("#NAME?")
            }
        }
        out.add(SheetToken(SheetTokenKind.End, "", source.length, source.length))
        return out
    }
}
