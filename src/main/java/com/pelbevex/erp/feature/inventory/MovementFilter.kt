/*
 * Choices for filtering stock movements by direction, each with an Arabic label.
 */
package com.pelbevex.erp.feature.inventory

private enum class MovementFilter(val label: String) { All("الكل"), Incoming("وارد"), Outgoing("منصرف") }
