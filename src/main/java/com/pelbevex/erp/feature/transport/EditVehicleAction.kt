/*
 * Binds one vehicle to an edit callback as a no-argument click handler.
 */
package com.pelbevex.erp.feature.transport

import org.json.JSONObject

internal class EditVehicleAction(
    val edit: (JSONObject) -> Unit,
    val v: JSONObject,
) : () -> Unit {
    override fun invoke() = edit(v)
}
