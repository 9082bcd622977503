/*
 * Returns the local store's cached bootstrap unchanged, which may be null.
 */
package com.pelbevex.storefront.ui

import com.pelbevex.storefront.data.StoreLocalStore
import com.pelbevex.storefront.model.StoreBootstrap

internal fun loadCachedBootstrap(local: StoreLocalStore): StoreBootstrap? =
    local.cachedBootstrap()
