/*
 * Five top-level destinations, whose declaration order fixes each ordinal.
 */
package com.pelbevex.erp.feature.home

enum class PrimaryDestination { Home, Sections, Inventory, Store, Account }
