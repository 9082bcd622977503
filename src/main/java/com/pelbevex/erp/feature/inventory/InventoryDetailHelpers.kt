/*
 * Helpers of the inventory detail: the follow-up after a product is saved (its primary photo goes
 * to the store's image endpoint) and a quantity shown in the chosen unit.
 */
package com.pelbevex.erp.feature.inventory

import android.content.Context
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.feature.products.uploadProductImage
import com.pelbevex.erp.feature.purchases.pQty

internal suspend fun productSyncFollowUp(context: Context, graph: AppGraph, tenant: String, product: Product) {
    runCatching { uploadProductImage(context, graph, tenant, product) }
}

/** [quantity] in base units shown in a unit that holds [factor] base units. */
internal fun formatBalance(factor: Double, quantity: Double): String = pQty(if (factor > 0) quantity / factor else quantity)
