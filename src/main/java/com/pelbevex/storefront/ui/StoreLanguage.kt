/*
 * Pairs each UI language with its code and layout direction, and resolves codes back to entries.
 */
package com.pelbevex.storefront.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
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

/** Defaults to Arabic with a no-op [StoreLanguageState.change]. */
val LocalStoreLanguage: ProvidableCompositionLocal<StoreLanguageState> =
    staticCompositionLocalOf { StoreLanguageState(StoreLanguage.Arabic) {} }

/**
 * Translation helper: `tr("العربية", "English")` returns the English text when
 * the current language is English, otherwise the Arabic text.
 */
@Composable
fun tr(arabic: String, english: String): String =
    if (LocalStoreLanguage.current.current == StoreLanguage.English) english else arabic
