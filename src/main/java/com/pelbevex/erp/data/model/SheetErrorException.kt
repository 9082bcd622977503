package com.pelbevex.erp.data.model

/**
 * Carries a sheet error code; suppression and stack trace are disabled.
 */
private class SheetErrorException(val code: String) : RuntimeException(code, null, false, false)
