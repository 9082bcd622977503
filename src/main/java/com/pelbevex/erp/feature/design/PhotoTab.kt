/*
 * Enumerates the photo editing tabs, each holding a title for display.
 */
package com.pelbevex.erp.feature.design

internal enum class PhotoTab(val title: String) { Crop("القص"), Adjust("الضبط"), Filters("الفلاتر"), Text("النصوص"), Frame("الإطار") }
