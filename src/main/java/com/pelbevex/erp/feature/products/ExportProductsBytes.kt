/*
 * Turns a product list into spreadsheet bytes by handing it to the shared codec.
 */
package com.pelbevex.erp.feature.products

import com.pelbevex.erp.data.ProductSpreadsheetCodec
import com.pelbevex.erp.data.model.Product

internal fun exportProductsBytes(products: List<Product>): ByteArray = ProductSpreadsheetCodec.exportBytes(products)
