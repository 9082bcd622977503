/*
 * Fixes the three cash flow sections in the order operating, investing, financing; title heads
 * each section and net labels its subtotal.
 */
package com.pelbevex.erp.feature.accounting

/** شريحة نشاط في قائمة التدفقات النقدية مع عنوان صافي النقد منها. */
internal enum class Activity(val title: String, val net: String) {
    Operating("الأنشطة التشغيلية", "صافي النقد من الأنشطة التشغيلية"),
    Investing("الأنشطة الاستثمارية", "صافي النقد من الأنشطة الاستثمارية"),
    Financing("الأنشطة التمويلية", "صافي النقد من الأنشطة التمويلية"),
}
