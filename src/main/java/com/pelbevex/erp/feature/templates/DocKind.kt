package com.pelbevex.erp.feature.templates

/** The kind of a document type. */
enum class DocKind { Items, Stock, Voucher, Statement, Label }
