/*
 * Two-value axis choice, Horizontal or Vertical, with no other data.
 */
package com.pelbevex.storefront.ui

enum class StoreElasticAxis { Horizontal, Vertical }
