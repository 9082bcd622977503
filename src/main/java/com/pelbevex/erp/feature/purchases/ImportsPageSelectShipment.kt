/*
 * Binds one shipment to the editing state holder, producing a no-argument function that hands both
 * to setEditingShipment.
 */
package com.pelbevex.erp.feature.purchases

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.data.model.ImportShipment

internal class ImportsPageSelectShipment(
    private val shipment: ImportShipment,
    private val editing: MutableState<ImportShipment?>,
) : () -> Unit {
    override fun invoke() {
        setEditingShipment(editing, shipment)
    }
}
