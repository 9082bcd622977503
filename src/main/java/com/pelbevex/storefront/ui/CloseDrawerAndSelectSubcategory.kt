/*
 * Suspends until the drawer has fully closed, and only then passes the chosen subcategory to the
 * callback.
 */
package com.pelbevex.storefront.ui

import androidx.compose.material3.DrawerState

private suspend fun closeDrawerAndSelectSubcategory(
    drawerState: DrawerState,
    onSubcategory: (String) -> Unit,
    subcategory: String
) {
    drawerState.close()
    onSubcategory(subcategory)
}
