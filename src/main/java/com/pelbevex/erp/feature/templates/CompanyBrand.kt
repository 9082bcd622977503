package com.pelbevex.erp.feature.templates

import com.pelbevex.erp.data.model.BrandKit

/** The company identity details, including its bank accounts. */
data class CompanyBrand(
    val name: String,
    val address: String,
    val phone: String,
    val taxNumber: String,
    val commercialReg: String,
    val banks: List<BrandKit.Bank>,
    val logo: String,
)
