/*
 * Carries the company, seller and customer details a sales invoice document needs; the design
 * template and brand default to null when absent.
 */
package com.pelbevex.erp.feature.sales

import com.pelbevex.erp.data.model.DocumentTemplate
import com.pelbevex.erp.feature.templates.CompanyBrand

data class SalesInvoiceDocumentInfo(
    val companyName: String,
    val companyAddress: String,
    val sellerName: String,
    val sellerNumber: String,
    val customerTaxNumber: String,
    val customerNumber: String,
    /** قالب التصميم، إن وُجد. */
    val template: DocumentTemplate? = null,
    /** هوية الشركة، إن وُجدت. */
    val brand: CompanyBrand? = null
)
