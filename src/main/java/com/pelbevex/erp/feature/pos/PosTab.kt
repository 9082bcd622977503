/*
 * Names the four point-of-sale tabs, visible only within this file.
 */
package com.pelbevex.erp.feature.pos

private enum class PosTab { Sell, Held, Returns, Reports }
