/*
 * Lists the three quick-add entry points: manual item, camera item, barcode scan.
 */
package com.pelbevex.erp.feature.inventory

// Local quick-add actions.
private enum class InventoryQuickAction {
  NewItem,
  CameraItem,
  ScanBarcode
}
