package com.pelbevex.erp.feature.projects

/** Default content type for lazy list items: none. */
private val NoContentType: (Any?) -> Any? = { null }
