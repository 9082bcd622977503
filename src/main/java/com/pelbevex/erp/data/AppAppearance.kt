/*
 * Fixed set of theme choices, with SYSTEM alongside three explicit looks.
 */
package com.pelbevex.erp.data

enum class AppAppearance { SYSTEM, LIGHT, DARK, COLORFUL }
