/*
 * Named accent colours, each built from a 32-bit ARGB literal passed through toned. Custom getters
 * mean toned runs on every read instead of once, so the result is never stored.
 */
package com.pelbevex.erp.ui.theme

import androidx.compose.ui.graphics.Color

object PelbevexPalette {
    val Teal: Color get() = toned(0xFF0D8A78)
    val Navy: Color get() = toned(0xFF1E3A5F)
    val Amber: Color get() = toned(0xFFE2981B)
    val Green: Color get() = toned(0xFF2E9B62)
    val Blue: Color get() = toned(0xFF2F6FDB)
    val Red: Color get() = toned(0xFFD93F3F)
    val Yellow: Color get() = toned(0xFFF2C94C)
    val Purple: Color get() = toned(0xFF6E56CF)
    val Turmeric: Color get() = toned(0xFFD7A62A)
}
