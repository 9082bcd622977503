package com.pelbevex.erp.data.model

/**
 * Carries a sheet error code; suppression and stack trace are disabled.
 */
internal class SheetErrorException(val code: String) : RuntimeException(code, null, false, false)
