package com.pelbevex.erp.feature.transport

/** Orders tiles ascending by their third component. */
internal fun List<Triple<Int, Int, Int>>.sortedByThird(): List<Triple<Int, Int, Int>> = sortedBy { it.third }
