package com.pelbevex.erp.feature.design

/** A ready-made text: its title, the text, size, scale, weight and vertical position. */
internal data class TextPreset(val title: String, val text: String, val size: Double, val scale: Double, val bold: Boolean, val y: Double)
