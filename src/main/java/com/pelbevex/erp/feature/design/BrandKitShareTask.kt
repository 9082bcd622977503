/*
 * Holds a context and JSON data so shareBrandGuide can be run later from a coroutine.
 */
package com.pelbevex.erp.feature.design

import android.content.Context
import org.json.JSONObject

internal class BrandKitShareTask(
    private val context: Context,
    private val data: JSONObject,
) {
    suspend fun share() {
        shareBrandGuide(context, data)
    }
}
