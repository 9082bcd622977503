package com.pelbevex.erp.feature.design

/** A page type; [hasItems] tells whether items go on it. */
internal data class PageType(
    val key: String,
    val title: String,
    val hasItems: Boolean,
    val itemHint: String = "",
)
