/*
 * Writes the edited category layouts into the tenant's storefront settings and posts them,
 * reporting progress and outcome through the passed Compose states. The current settings are
 * copied and their categoryLayouts replaced; on success the server's response body becomes the new
 * runtimeSettings.
 */
package com.pelbevex.erp.feature.store

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

internal suspend fun saveCategoryLayouts(
    tenant: String,
    saving: MutableState<Boolean>,
    runtimeSettings: MutableState<JSONObject?>,
    layouts: MutableState<Map<String, CategoryLayoutDraft>>,
    graph: AppGraph,
    message: MutableState<String?>,
) {
    saving.value = true
    // Encoded so spaces or slashes in the tenant cannot break the URL path segment.
    val encodedTenant = URLEncoder.encode(tenant, StandardCharsets.UTF_8.name())
    // The toString round trip copies the settings, so the shared state is untouched unless the
    // post succeeds; null starts from an empty object.
    val nextSettings = JSONObject(runtimeSettings.value?.toString() ?: "{}").apply {
        put(
            "categoryLayouts",
            JSONArray().apply {
                // Array order follows sortOrder, not map order.
                layouts.value.values.sortedBy(CategoryLayoutDraft::sortOrder).forEach { layout ->
                    put(
                        JSONObject()
                            .put("key", layout.key)
                            .put("sortOrder", layout.sortOrder)
                            .put("imageScale", layout.imageScale)
                            .put("imageOffsetX", layout.imageOffsetX)
                            .put("imageOffsetY", layout.imageOffsetY)
                            .put("headerColorHex", "")
                            .put("imageFit", "contain"),
                    )
                }
            },
        )
    }
    runCatching {
        graph.apiClient.post("/api/v1/storefront/tenant/$encodedTenant/settings", nextSettings).body
    }.onSuccess {
        runtimeSettings.value = JSONObject(it.toString())
        message.value = "تم حفظ ترتيب ومظهر الأقسام والفئات."
    }.onFailure {
        message.value = it.message ?: "تعذر حفظ الترتيب الآن."
    }
    // Runs after either branch, because runCatching absorbs the failure.
    saving.value = false
}
