/*
 * Four fixed options for a row's end, including None.
 */
package com.pelbevex.erp.feature.profile

enum class RowEnd { Chevron, Out, Updown, None }
