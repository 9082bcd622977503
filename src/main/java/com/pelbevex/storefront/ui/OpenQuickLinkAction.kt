/*
 * Binds the many state holders that openQuickLink needs into one (StoreQuickLink) -> Unit, so a
 * caller only supplies the link at click time. Everything else is fixed when the object is built,
 * and the state holders are shared references that the caller also reads.
 */
package com.pelbevex.storefront.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pelbevex.storefront.model.StoreBootstrap
import com.pelbevex.storefront.model.StoreProduct
import com.pelbevex.storefront.model.StoreQuickLink

private class OpenQuickLinkAction(
    private val bootstrap: StoreBootstrap?,
    private val hostNavigationExpanded: MutableState<Boolean>,
    private val assistantOpen: MutableState<Boolean>,
    private val inboxOpen: MutableState<Boolean>,
    private val selectedProduct: MutableState<StoreProduct?>,
    private val dealsPage: MutableState<StoreDealsRequest?>,
    private val accountEntryPage: MutableState<AccountPage>,
    private val accountEntryToken: MutableIntState,
    private val tab: MutableState<ShopTab>,
    private val context: Context,
) : (StoreQuickLink) -> Unit {
    override fun invoke(link: StoreQuickLink) {
        openQuickLink(
            bootstrap,
            hostNavigationExpanded,
            assistantOpen,
            inboxOpen,
            selectedProduct,
            dealsPage,
            accountEntryPage,
            accountEntryToken,
            tab,
            context,
            link,
        )
    }
}
