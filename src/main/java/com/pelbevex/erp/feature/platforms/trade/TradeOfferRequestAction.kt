/*
 * Points the quote-request state at the offer's item, then sets the open flag.
 */
package com.pelbevex.erp.feature.platforms.trade

import androidx.compose.runtime.MutableState

private fun Offer(offer: TradeStockOffer, rfqFor: MutableState<TradeItem?>, rfqOpen: MutableState<Boolean>) {
    rfqFor.value = offer.item
    rfqOpen.value = true
}
