package com.pelbevex.erp.feature.profile

/**
 * A function that ignores its argument and always returns null, typed as nullable Void.
 */
private object ConnectorPickerNullKey : (Any?) -> Void? {
    override fun invoke(ignored: Any?): Void? = null
}
