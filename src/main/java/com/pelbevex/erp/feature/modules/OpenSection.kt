/*
 * Shared mutable state: the open section key, initially empty, and its page, initially ERP.
 */
package com.pelbevex.erp.feature.modules

internal object OpenSection {
    var key: String = ""
    var page: String = SectionPages.Erp
}
