/*
 * Closed enum offering exactly two section layouts: Grid or Rows.
 */
package com.pelbevex.erp.feature.modules

internal enum class SectionsLayout { Grid, Rows }
