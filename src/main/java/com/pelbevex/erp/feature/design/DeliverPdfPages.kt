/*
 * Passes the ready pages, the total count and the last flag straight to deliver.
 */
package com.pelbevex.erp.feature.design

import org.json.JSONArray

suspend fun deliverPdfPages(
    deliver: (JSONArray, Int, Boolean) -> Unit,
    ready: JSONArray,
    total: Int,
    last: Boolean,
) {
    deliver(ready, total, last)
}
