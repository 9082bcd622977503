/*
 * Ties one request item to its index, its matching kind, an optional product and its match result.
 */
package com.pelbevex.erp.feature.inventory

import com.pelbevex.erp.data.ItemMatch
import com.pelbevex.erp.data.RequestItem
import com.pelbevex.erp.data.model.Product

internal data class Line(val index: Int, val item: RequestItem, val kind: LineKind,
    val product: Product?, val match: ItemMatch)
