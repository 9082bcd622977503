/*
 * The other names under which callers read the purchases colours and number formats (capitalised
 * values, Java-style getters, receiver forms). Kept in their own file so that their JVM names do
 * not clash with those of PurchaseKit.kt.
 */
package com.pelbevex.erp.feature.purchases

import androidx.compose.ui.graphics.Color

@get:JvmName("purchaseInkValue")
val PurchaseInk: Color get() = purchaseInk
@get:JvmName("purchaseMutedValue")
val PurchaseMuted: Color get() = purchaseMuted

val PurchaseSand: Color get() = purchaseSand
@get:JvmName("purchaseHairlineValue")
val PurchaseHairline: Color get() = purchaseHairline
@get:JvmName("purchasePageValue")
val PurchasePage: Color get() = purchasePage

fun getPurchasePage(): Color = purchasePage
fun getPurchaseHairline(): Color = purchaseHairline
fun getPurchaseInk(): Color = purchaseInk
fun getPurchaseMuted(): Color = purchaseMuted

fun Double.pMoney(): String = pMoney(this)
fun Double.pQty(): String = pQty(this)
