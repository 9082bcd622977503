package com.pelbevex.erp.feature.supply

import android.graphics.Rect

/** A detected code with its bounds, if known. */
class FoundCode(val text: String, val box: Rect?)
