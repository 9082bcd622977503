/*
 * Defines an immutable tree of formula nodes, where calls and the unary, percent and binary
 * operators hold child nodes, so a whole expression nests into one value.
 */
package com.pelbevex.erp.data.model

/**
 * An AST node for the spreadsheet formula language. Cell and Range refs carry an optional sheet
 * qualifier.
 */
sealed class SheetNode {
    data class Number(val value: Double) : SheetNode()
    data class Text(val value: String) : SheetNode()
    data class Bool(val value: Boolean) : SheetNode()

    /** A single-cell reference; [sheet] is optional. */
    data class Cell(val sheet: String?, val row: Int, val column: Int) : SheetNode()

    /** A rectangular range reference. */
    data class Range(
        val sheet: String?, val row1: Int, val column1: Int, val row2: Int, val column2: Int,
    ) : SheetNode()

    /** A named function call. */
    data class Call(val name: String, val args: List<SheetNode>) : SheetNode()

    /**
     * The operator is a plain string, so which operators are valid is not checked here.
     */
    data class Unary(val op: String, val operand: SheetNode) : SheetNode()
    /**
     * Percent has its own node type and carries no op string.
     */
    data class Percent(val operand: SheetNode) : SheetNode()
    /**
     * Precedence is carried by how nodes nest, not by a stored field.
     */
    data class Binary(val op: String, val left: SheetNode, val right: SheetNode) : SheetNode()

    /** A literal error value. */
    data class Error(val code: String) : SheetNode()
}
