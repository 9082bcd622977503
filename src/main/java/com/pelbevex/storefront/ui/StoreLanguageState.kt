package com.pelbevex.storefront.ui

/** Language state the storefront reads; [change] switches the language. */
class StoreLanguageState(
    val current: StoreLanguage,
    val change: (StoreLanguage) -> Unit,
)
