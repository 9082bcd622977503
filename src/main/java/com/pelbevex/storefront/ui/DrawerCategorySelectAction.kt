/*
 * Wraps a selection callback as a no-argument click handler that passes entry.value to onSelect.
 */
package com.pelbevex.storefront.ui

// Click action that selects the drawer entry's value
internal class DrawerCategorySelectAction(
    private val onSelect: (String) -> Unit,
    private val entry: DrawerCategory,
) : () -> Unit {
    override fun invoke() {
        onSelect(entry.value)
    }
}
