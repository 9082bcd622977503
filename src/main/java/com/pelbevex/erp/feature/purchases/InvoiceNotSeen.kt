package com.pelbevex.erp.feature.purchases

/** Raised with a readable message when an invoice could not be read from the paper. */
class InvoiceNotSeen(message: String) : Exception(message)
