/*
 * Carries company name and address plus supplier tax and supplier numbers for a purchase-invoice
 * document; template and brand default to null when absent.
 */
package com.pelbevex.erp.feature.purchases

import com.pelbevex.erp.data.model.DocumentTemplate
import com.pelbevex.erp.feature.templates.CompanyBrand

internal data class PurchaseInvoiceDocumentInfo(
    val companyName: String,
    val companyAddress: String,
    val supplierTaxNumber: String,
    val supplierNumber: String,
    // The letterhead template; null when there is none.
    val template: DocumentTemplate? = null,
    // The brand mark; null when there is none.
    val brand: CompanyBrand? = null,
)
