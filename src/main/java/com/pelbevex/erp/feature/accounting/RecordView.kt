/*
 * Holds a single edit callback supplied at construction.
 */
package com.pelbevex.erp.feature.accounting

internal class RecordView(val onEdit: () -> Unit)
