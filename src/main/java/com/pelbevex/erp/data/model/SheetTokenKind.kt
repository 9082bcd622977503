/*
 * The token categories that the parser reads, where End marks that the input is used up.
 */
package com.pelbevex.erp.data.model

enum class SheetTokenKind {
    Number,
    Text,
    Name,
    SheetPrefix,
    Operator,
    LeftParen,
    RightParen,
    Separator,
    Colon,
    End
}
