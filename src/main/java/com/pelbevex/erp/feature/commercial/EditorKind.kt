/*
 * Names the four document kinds an editor can be opened for, across sales and purchasing.
 */
package com.pelbevex.erp.feature.commercial

internal enum class EditorKind { QUOTATION, SALES_ORDER, REQUISITION, PURCHASE_ORDER }
