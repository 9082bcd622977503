/*
 * Lays out the editable controls for one purchase line inside the caller's row: a quantity
 * stepper, a unit chip, and pills for cost and VAT. Each control reports changes through a small
 * wrapper that adds the product code. Each wrapper is remembered per callback and product, so the
 * same instance is reused across recompositions until either changes.
 */
package com.pelbevex.erp.feature.purchases

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.feature.pos.PosPillNumber
import com.pelbevex.erp.feature.pos.PosQuantityStepper
import com.pelbevex.erp.feature.pos.PosUnitChip

@Composable
internal fun PurchaseLineCard(
    rowScope: RowScope,
    qty: Double,
    onQuantity: (String, Double) -> Unit,
    product: Product,
    onRemove: (String) -> Unit,
    units: Map<String, String>,
    onUnit: (String, String) -> Unit,
    cost: Double,
    onCost: (String, Double) -> Unit,
    vatRate: Double,
    onVat: (String, Double) -> Unit,
) {
    PosQuantityStepper(
        quantity = qty,
        onQuantity = remember(onQuantity, product) { PurchaseQuantityChange(onQuantity, product) },
        onRemove = remember(onRemove, product) { PurchaseRemoveAction(onRemove, product) },
    )
    // A missing or blank unit entry for this product code falls back to the product's default
    // unit.
    val unit = units[product.code].orEmpty().ifBlank { purchaseDefaultUnit(product) }
    PosUnitChip(
        unit,
        purchaseUnitOptions(product),
        remember(onUnit, product) { PurchaseUnitChange(onUnit, product) },
    )
    // Cost is flagged as an error when zero or negative. Only the two pills get weight 1, so they
    // share the row's remaining width equally.
    PosPillNumber(
        label = "تكلفة",
        value = cost,
        maxValue = 99_999_999.0,
        error = cost <= 0.0,
        modifier = with(rowScope) { Modifier.weight(1f) },
        onValue = remember(onCost, product) { PurchaseCostChange(onCost, product) },
    )
    // The VAT rate is stored as a fraction and edited as a percentage.
    PosPillNumber(
        label = "ض%",
        value = vatRate * 100,
        maxValue = 100.0,
        error = false,
        modifier = with(rowScope) { Modifier.weight(1f) },
        onValue = remember(onVat, product) { PurchaseVatChange(onVat, product) },
    )
}
