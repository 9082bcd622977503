/*
 * Defines a fixed set of areas, each pairing an Arabic title, an icon and a base color. The base
 * color stays private. Callers read color, which passes the base color through the theme's toned
 * extension on every access, so the tone is applied at each read rather than stored.
 */
package com.pelbevex.erp.feature.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Sync
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

import com.pelbevex.erp.ui.theme.toned

/**
 * Entries can only be compared by identity and order, since each carries a fixed title, color and
 * icon.
 */
internal enum class LiveArea(
  val title: String,
  private val raw: Color,
  val icon: ImageVector,
) {
  SALES("المبيعات", Color(0xFF2E7D6B), Icons.Default.PointOfSale),
  PURCHASES("المشتريات", Color(0xFFB7791F), Icons.Default.ShoppingCart),
  INVENTORY("المخزون", Color(0xFF4F6D8A), Icons.Default.Inventory2),
  RECEIVABLES("المدينة", Color(0xFF3B6EA8), Icons.Default.AccountBalanceWallet),
  PAYABLES("الدائنة", Color(0xFF8A5A44), Icons.Default.Payments),
  /**
   * The semicolon ends the entry list, which Kotlin requires before the color property that
   * follows.
   */
  SYSTEM("النظام", Color(0xFF64748B), Icons.Default.Sync);

  // Base color adjusted through the theme's tone
  val color: Color
    get() = raw.toned()
}
