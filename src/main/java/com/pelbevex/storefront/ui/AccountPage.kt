/*
 * Lists the account screens a user can move between, one constant for each screen.
 */
package com.pelbevex.storefront.ui

enum class AccountPage { MAIN, SIGN_IN, REGISTER, PROFILE, ORDERS, FAVORITES, RETURNS, CUSTOMER_SERVICE, LANGUAGE, PRIVACY_SECURITY, DELIVERY, PAYMENTS }
