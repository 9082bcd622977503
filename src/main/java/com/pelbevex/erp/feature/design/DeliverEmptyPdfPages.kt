/*
 * Reports no pages with an empty array, a total of zero and the last flag set.
 */
package com.pelbevex.erp.feature.design

import org.json.JSONArray

suspend fun deliverEmptyPdfPages(deliver: (JSONArray, Int, Boolean) -> Unit) {
    deliver(JSONArray(), 0, true)
}
