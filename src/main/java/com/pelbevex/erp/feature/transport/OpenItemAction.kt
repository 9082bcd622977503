/*
 * Click handler that passes the item's "id" string from t to open.
 */
package com.pelbevex.erp.feature.transport

import org.json.JSONObject

internal class OpenItemAction(
    private val open: (String) -> Unit,
    private val t: JSONObject,
) : () -> Unit
{
    override operator fun invoke()
    {
        open(t.optString("id"))
    }
}
