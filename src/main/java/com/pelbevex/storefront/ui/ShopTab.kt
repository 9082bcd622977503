/*
 * Lists the storefront's five tabs; declaration order sets each ordinal.
 */
package com.pelbevex.storefront.ui

enum class ShopTab { HOME, OFFERS, CART, CATEGORIES, ACCOUNT }
