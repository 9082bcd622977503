/*
 * Keeps shared, swappable maps from keys to product names and order numbers; unknown products read
 * as empty.
 */
package com.pelbevex.erp.data.model

/** خرائط البحث للأصناف والأوامر. */
object FactoryLookup {
    @Volatile
    var productNames: Map<String, String> = emptyMap()
    @Volatile
    var orderNumbers: Map<String, String> = emptyMap()
        // اسم عرض المنتج من معرفه
    fun product(key: String): String = productNames[key] ?: ""
}
