/*
 * Callback that passes the line's product to CartState.add when invoked.
 */
package com.pelbevex.storefront.ui

import com.pelbevex.storefront.model.CartLine

internal fun cartAddAction(cart: CartState, line: CartLine): () -> Unit = { cart.add(line.product) }
