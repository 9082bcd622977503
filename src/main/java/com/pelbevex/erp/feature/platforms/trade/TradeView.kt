/*
 * Says which trade screen to show: keyed variants carry the item to open, data objects are fixed
 * screens, Thread carries a reference pair and title.
 */
package com.pelbevex.erp.feature.platforms.trade

sealed interface TradeView {
    data class Product(val key: String) : TradeView
    data class Supplier(val key: String) : TradeView
    data class Rfq(val key: String) : TradeView
    data object Rfqs : TradeView
    data class Order(val key: String) : TradeView
    data class Thread(val refType: String, val refNo: String, val title: String) : TradeView
    data object Rankings : TradeView
    data object Compare : TradeView
    data object Alerts : TradeView
    data class Saved(val kind: String) : TradeView
    data object Shipping : TradeView
}
