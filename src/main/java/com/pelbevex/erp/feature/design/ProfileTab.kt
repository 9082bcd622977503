/*
 * Lists the three profile tabs, each with its display title.
 */
package com.pelbevex.erp.feature.design

internal enum class ProfileTab(val title: String) { Cover("الغلاف"), Pages("الصفحات"), Preview("المعاينة") }
