/*
 * Pairs a step's title and line text with a done flag and callback.
 */
package com.pelbevex.erp.feature.transport

private class StartStep(val title: String, val line: String, val done: Boolean, val go: () -> Unit)
