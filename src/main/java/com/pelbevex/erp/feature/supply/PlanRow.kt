/*
 * Holds one product's reorder-planning figures: demand statistics, reorder point, target, quantity
 * on order, suggested quantity, days of cover, status, A/B/C class, trend and supplier cost.
 */
package com.pelbevex.erp.feature.supply

import com.pelbevex.erp.data.model.Product

/**
 * Data-class equality compares all fifteen fields, so two rows are equal only when every figure
 * and label agrees.
 */
internal data class PlanRow(
    val product: Product,
    val avgDaily: Double,       // متوسط الاستهلاك اليومي
    val sigma: Double,          // الانحراف المعياري اليومي
    val reorderPoint: Double,   // نقطة إعادة الطلب
    val target: Double,         // حد التخطيط
    val onOrder: Double,
    val suggested: Double,      // الاقتراح النهائي
    val daysCover: Double,      // الأيام التي تكفيها
    val status: String,         // اشتر الآن | قريبًا | نفد | زائد | راكد | كافٍ
    val abc: String,            // تصنيف A/B/C
    val trend: Double,          // اتجاه الطلب
    val supplierCode: String,   // كود المورد
    val supplierName: String,   // اسم المورد
    val unitCost: Double,       // سعر الشراء/التكلفة
    val lastMove: String        // آخر حركة مخزون
)
