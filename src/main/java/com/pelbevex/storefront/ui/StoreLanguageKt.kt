@file:JvmName("StoreLanguageKt")

package com.pelbevex.storefront.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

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
