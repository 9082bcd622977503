/*
 * Three tab values whose declaration order fixes their ordinal positions.
 */
package com.pelbevex.erp.feature.inventory

// The inventory shell separates quantity, movements and statistics into tabs.
internal enum class InventoryTab {
  Stock,
  Movements,
  Statistics
}
