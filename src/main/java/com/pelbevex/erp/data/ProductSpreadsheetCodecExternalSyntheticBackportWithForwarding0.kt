/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.pelbevex.erp.data

class ProductSpreadsheetCodecExternalSyntheticBackportWithForwarding0 {
}
