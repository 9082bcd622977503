/*
 * Binds one held sale to onRestore, giving a no-argument callback.
 */
package com.pelbevex.erp.feature.pos

import com.pelbevex.erp.data.model.PosHeldSale

internal class HeldSaleRestoreAction(
    private val onRestore: (PosHeldSale) -> Unit,
    private val item: PosHeldSale,
) : () -> Unit {
    override fun invoke() { onRestore(item) }
}
