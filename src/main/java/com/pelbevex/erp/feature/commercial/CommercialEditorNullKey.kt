package com.pelbevex.erp.feature.commercial

// Default content type for editor list items: always null.
val CommercialEditorNullKey: (Any?) -> Nothing? = { null }
