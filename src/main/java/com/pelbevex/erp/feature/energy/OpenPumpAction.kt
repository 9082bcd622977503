/*
 * A click handler that sets the shared page state to this pump's page when invoked.
 */
package com.pelbevex.erp.feature.energy

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Open one pump's page. */
internal class OpenPumpAction(private val pump: JSONObject, private val pageState: MutableState<EPage?>) :
    () -> Unit {
    override fun invoke() {
        pageState.value = EPage.Pump(pump)
    }
}
