/*
 * Reports an interaction with sponsored products by posting the codes and kind as JSON on the IO
 * dispatcher, and wraps the raw reply string in a Result.
 */
package com.pelbevex.storefront.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Posts an event for sponsored products (at most 10 codes); failures are returned, not thrown. */
suspend fun StorefrontApi.sponsoredEvent(kind: String, codes: List<String>): Result<String> = withContext(Dispatchers.IO) {
    runCatching {
        // Codes beyond the first ten are dropped without notice, so a list of 12 sends only the
        // first ten. An empty list sends an empty array.
        val body = JSONObject()
            .put("codes", JSONArray().also { arr -> codes.take(10).forEach { arr.put(it) } })
            .put("kind", kind)
        request("POST", storePath("/sponsored/events"), body.toString())
    }
}
