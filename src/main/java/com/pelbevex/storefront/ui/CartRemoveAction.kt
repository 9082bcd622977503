/*
 * Callback that passes the line's product to CartState.remove when invoked.
 */
package com.pelbevex.storefront.ui

import com.pelbevex.storefront.model.CartLine

internal fun cartRemoveAction(cart: CartState, line: CartLine): () -> Unit = { cart.remove(line.product) }
