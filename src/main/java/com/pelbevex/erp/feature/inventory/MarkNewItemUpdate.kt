/*
 * Sets an item's decision to "new" and blanks its product code and name.
 */
package com.pelbevex.erp.feature.inventory

import com.pelbevex.erp.data.RequestItem

internal object MarkNewItemUpdate : (RequestItem) -> RequestItem {
    override fun invoke(it: RequestItem): RequestItem =
        it.copy(decision = "new", productCode = "", name = "")
}
