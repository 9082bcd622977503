/*
 * Holds a named scenario with three numeric factors, one each for sales, collections and
 * purchases.
 */
package com.pelbevex.erp.ai

data class Scenario(
    val name: String,

    val salesFactor: Double,

    val collectionFactor: Double,

    val purchaseFactor: Double

)
