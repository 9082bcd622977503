/*
 * Holds the inventory brand table name and the kind codes, each paired with its label in a fixed
 * order.
 */
package com.pelbevex.erp.data.model

/** Catalog of brand kinds with their display labels. */
object BrandCatalog {
    const val TABLE = "InventoryBrands"
    const val KIND_BRAND = "brand"
    const val KIND_COMPANY = "company"

    val kinds: List<Pair<String, String>> = listOf(
        KIND_BRAND to "\u0645\u0627\u0631\u0643\u0629",
        KIND_COMPANY to "شركة",
    )
}
