/*
 * Holds one mutable integer, starting at zero, visible only in this file.
 */
package com.pelbevex.erp.feature.home

internal object BarMemory {
  var last = 0
}
