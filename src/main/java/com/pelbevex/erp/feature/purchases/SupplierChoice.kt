/*
 * Pairs a display label with the alias strings grouped under it.
 */
package com.pelbevex.erp.feature.purchases

internal data class SupplierChoice(
    val label: String,
    val aliases: Set<String>,
)
