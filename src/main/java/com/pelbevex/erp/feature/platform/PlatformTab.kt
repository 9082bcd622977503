/*
 * Each tab carries its display text in ar, and declaration order fixes ordinals and entries order.
 */
package com.pelbevex.erp.feature.platform

/** Platform-owner tabs with their Arabic labels. */
enum class PlatformTab(val ar: String) {
    Subscribers("الاشتراكات"),
    Approvals("اعتمادات المالك"),
    Subscription("الاشتراك والصلاحيات"),
    Downloads("تنزيلات التطبيق"),
    Messages("الرسائل"),
    Transactions("العمليات"),
}
