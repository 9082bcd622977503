/*
 * Four movement directions: incoming, outgoing, and the two return flows.
 */
package com.pelbevex.erp.feature.inventory

internal enum class InventoryMovementOperationKind {
    Incoming,
    Outgoing,
    ReturnIn,
    ReturnOut
}
