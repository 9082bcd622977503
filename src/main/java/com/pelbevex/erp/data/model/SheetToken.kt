/*
 * One lexical token with its kind, its source text, and its start and end positions.
 */
package com.pelbevex.erp.data.model

data class SheetToken(
    val kind: SheetTokenKind,
    val text: String,
    val start: Int,
    val end: Int
)
