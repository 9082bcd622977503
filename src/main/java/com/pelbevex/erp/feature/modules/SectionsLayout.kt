/*
 * Closed enum offering exactly two section layouts: Grid or Rows.
 */
package com.pelbevex.erp.feature.modules

enum class SectionsLayout { Grid, Rows }
