/*
 * Fetches the presentation stamp on the IO dispatcher and reads the stamp field from the JSON
 * reply, using a tenant-specific path when a tenant ID is given.
 */
package com.pelbevex.storefront.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Returns the server's presentation stamp. */
suspend fun StorefrontApi.presentationStamp(tenantId: String): String = withContext(Dispatchers.IO) {
    // A blank tenant ID falls back to storePath, and optString yields an empty string when the
    // reply has no stamp field.
    val path = if (tenantId.isNotBlank()) "/api/v1/storefront/tenant/${encode(tenantId)}/presentation-stamp"
               else storePath("/presentation-stamp")
    val response = request("GET", path)
    JSONObject(response).optString("stamp")
}
