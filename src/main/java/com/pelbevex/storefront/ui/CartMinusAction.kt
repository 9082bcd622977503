/*
 * Callback for a cart line's minus control, passing its product to CartState.minus.
 */
package com.pelbevex.storefront.ui

import com.pelbevex.storefront.model.CartLine

internal fun cartMinusAction(cart: CartState, line: CartLine): () -> Unit = { cart.minus(line.product) }
