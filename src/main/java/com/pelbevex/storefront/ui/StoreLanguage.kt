/*
 * Pairs each UI language with its code and layout direction, and resolves codes back to entries.
 */
package com.pelbevex.storefront.ui

import androidx.compose.ui.unit.LayoutDirection

/** Storefront UI language. */
enum class StoreLanguage(val code: String, val nativeName: String, val direction: LayoutDirection) {
    Arabic("ar", "العربية", LayoutDirection.Rtl),
    English("en", "English", LayoutDirection.Ltr);

    companion object {
        /**
         * Matching is exact and case-sensitive, so "fr", "EN" or an empty code all fall back to
         * Arabic.
         */
        fun fromCode(code: String): StoreLanguage = entries.firstOrNull { it.code == code } ?: Arabic
    }
}
