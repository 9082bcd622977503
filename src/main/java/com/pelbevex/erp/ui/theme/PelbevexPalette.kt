/*
 * Named accent colours, each built from a 32-bit ARGB literal passed through toned. Custom getters
 * mean toned runs on every read instead of once, so the result is never stored.
 */
package com.pelbevex.erp.ui.theme

import androidx.compose.ui.graphics.Color

object PelbevexPalette {
    val teal: Color get() = toned(0xFF0D8A78)
    val navy: Color get() = toned(0xFF1E3A5F)
    val amber: Color get() = toned(0xFFE2981B)
    val green: Color get() = toned(0xFF2E9B62)
    val blue: Color get() = toned(0xFF2F6FDB)
    val red: Color get() = toned(0xFFD93F3F)
    val yellow: Color get() = toned(0xFFF2C94C)
    val purple: Color get() = toned(0xFF6E56CF)
    val turmeric: Color get() = toned(0xFFD7A62A)
}
