/*
 * Holds VAT totals for sales and purchases, plus the net VAT.
 */
package com.pelbevex.erp.data.model

data class VatSummary(val salesTaxable:Double,val outputVat:Double,val purchaseTaxable:Double,val inputVat:Double,val netVat:Double)
