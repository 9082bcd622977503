/*
 * Toggles ignored: an ignored item returns to an empty decision, and any other decision becomes
 * ignored.
 */
package com.pelbevex.erp.feature.inventory

import com.pelbevex.erp.data.RequestItem

internal object MarkIgnoredItemUpdate : (RequestItem) -> RequestItem {
    override fun invoke(it: RequestItem): RequestItem =
        it.copy(decision = if (it.decision == "ignored") "" else "ignored")
}
