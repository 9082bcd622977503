package com.pelbevex.erp.data.model

// Warehouse kind and the operations it allows by default.

data class WarehouseKind(
    val id: String,
    val title: String,           // Arabic display title
    val hint: String,
    val group: String,           // Arabic group title
    val sales: Boolean,          // allowed in sales
    val purchases: Boolean,      // allowed in purchases
    val pos: Boolean             // allowed at point of sale
)
