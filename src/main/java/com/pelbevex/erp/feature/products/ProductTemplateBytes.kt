/*
 * Supplies the blank product spreadsheet template as raw bytes from the shared codec.
 */
package com.pelbevex.erp.feature.products

import com.pelbevex.erp.data.ProductSpreadsheetCodec

internal fun productTemplateBytes(): ByteArray = ProductSpreadsheetCodec.templateBytes()
