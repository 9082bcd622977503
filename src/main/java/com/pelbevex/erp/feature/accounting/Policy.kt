/*
 * Holds a keyed policy text; custom and hidden default to false.
 */
package com.pelbevex.erp.feature.accounting

internal data class Policy(
    val key: String,
    val title: String,
    val text: String,
    val custom: Boolean = false,
    val hidden: Boolean = false,
)
