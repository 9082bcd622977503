/*
 * Gives each live state a display title, and Error's title is empty.
 */
package com.pelbevex.erp.feature.voice

enum class LiveState(val title: String) {
    Idle("اضغط للبدء"),
    Listening("أستمع…"),
    Thinking("أفكر…"),
    Speaking("أتحدث — تكلّم لتقاطعني"),
    Error(""),
}
