/*
 * Persists the bootstrap by delegating to the local store's saveBootstrap.
 */
package com.pelbevex.storefront.ui

import com.pelbevex.storefront.data.StoreLocalStore
import com.pelbevex.storefront.model.StoreBootstrap

internal fun saveStoreBootstrap(local: StoreLocalStore, data: StoreBootstrap) {
    local.saveBootstrap(data)
}
