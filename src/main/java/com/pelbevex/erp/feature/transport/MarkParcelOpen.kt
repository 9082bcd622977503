/*
 * Stores the parcel paired with "open" in shared Compose state for other code to act on.
 */
package com.pelbevex.erp.feature.transport

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Sets the pending decision for the parcel to "open". */
internal class MarkParcelOpen(
    private val p: JSONObject,
    private val decidingDelegate: MutableState<Pair<JSONObject, String>?>,
) : () -> Unit {
    override fun invoke() {
        // Overwrites any earlier pending pair.
        decidingDelegate.value = p to "open"
    }
}
