/*
 * Adapts the shell's inbox-item handling into a plain (StoreInboxItem) -> Unit value, so one
 * callback can be handed out that already carries everything it needs. The constructor captures
 * the bootstrap data, the local store, the Android context and eleven Compose state holders. Each
 * call passes all of them, together with the tapped item, unchanged to storeShellOpenInboxItem.
 */
package com.pelbevex.storefront.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pelbevex.storefront.data.StoreLocalStore
import com.pelbevex.storefront.model.StoreBootstrap
import com.pelbevex.storefront.model.StoreProduct

/**
 * The holders are captured as references, not as copied values, so any write made through them
 * lands in the same state the composition reads; callers must pass the live holders.
 */
private class OpenInboxItemHandler(
    private val bootstrap: StoreBootstrap,
    private val local: StoreLocalStore,
    private val inboxRead: MutableState<Set<String>>,
    private val inboxOpen: MutableState<Boolean>,
    private val selectedProduct: MutableState<StoreProduct?>,
    private val dealsPage: MutableState<StoreDealsRequest?>,
    private val hostNavigationExpanded: MutableState<Boolean>,
    private val assistantOpen: MutableState<Boolean>,
    private val accountEntryPage: MutableState<AccountPage?>,
    private val accountEntryToken: MutableIntState,
    private val tab: MutableState<ShopTab>,
    private val category: MutableState<String?>,
    private val subCategory: MutableState<String?>,
    private val context: Context,
) : (StoreInboxItem) -> Unit {
    override fun invoke(item: StoreInboxItem) {
        // Named arguments keep the several MutableState<Boolean> and MutableState<String?> holders
        // of the same type from being swapped without a compile error if parameters are reordered.
        storeShellOpenInboxItem(
            bootstrap = bootstrap,
            local = local,
            inboxRead = inboxRead,
            inboxOpen = inboxOpen,
            selectedProduct = selectedProduct,
            dealsPage = dealsPage,
            hostNavigationExpanded = hostNavigationExpanded,
            assistantOpen = assistantOpen,
            accountEntryPage = accountEntryPage,
            accountEntryToken = accountEntryToken,
            tab = tab,
            category = category,
            subCategory = subCategory,
            context = context,
            item = item,
        )
    }
}
