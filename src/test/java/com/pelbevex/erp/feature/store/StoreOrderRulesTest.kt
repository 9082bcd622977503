package com.pelbevex.erp.feature.store

import org.junit.Assert.assertEquals
import org.junit.Test

/** The order stages that the store dashboard, order list and order window rest on. */
class StoreOrderRulesTest {
    @Test
    fun freeTextStatusesFallIntoTheirStage() {
        val stages = listOf("ملغي بطلب العميل", "Out for Delivery ", "لم يتم التسليم", "تم التسليم", "قيد المعالجة", "delivered late", "")
            .map(::orderBucket)
        assertEquals(listOf("cancelled", "shipping", "shipping", "delivered", "preparing", "new", "new"), stages)
    }
}
