/*
 * Holds a data string, Long color and even-odd flag, private to this file.
 */
package com.pelbevex.erp.feature.common

private class ScenePart(val data: String, val color: Long, val evenOdd: Boolean)
