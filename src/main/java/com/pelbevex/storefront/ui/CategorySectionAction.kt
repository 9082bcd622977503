/*
 * A no-argument click action bound to one category. It first reports the category name to
 * onSection. It then passes the same name and the shared drawerOpening and drawerSection state to
 * openSubcategoriesSmoothly.
 */
package com.pelbevex.storefront.ui

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import com.pelbevex.storefront.model.StoreCategory
import kotlinx.coroutines.CoroutineScope

private class CategorySectionAction(
    private val onSection: (String) -> Unit,
    private val category: StoreCategory,
    private val drawerState: DrawerState,
    private val scope: CoroutineScope,
    private val drawerOpening: MutableState<Boolean>,
    private val drawerSection: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        onSection(category.name)
        openSubcategoriesSmoothly(drawerState, scope, drawerOpening, drawerSection, category.name)
    }
}
