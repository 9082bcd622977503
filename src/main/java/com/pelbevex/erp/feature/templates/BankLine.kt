package com.pelbevex.erp.feature.templates

/** A bank account line. */
data class BankLine(val bank: String, val iban: String, val holder: String = "")
