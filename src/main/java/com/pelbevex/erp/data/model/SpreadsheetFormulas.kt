/*
 * Shared regexes for A1-style cell and column references, with optional dollar markers, plus a
 * coded-error thrower.
 */
package com.pelbevex.erp.data.model

import kotlin.text.Regex

internal val cellPattern = Regex("^\\$?([A-Za-z]{1,3})\\$?(\\d{1,7})$")
internal val columnPattern = Regex("^\\$?([A-Za-z]{1,3})$")

/** رمي خطأ برمز ثابت. */
internal fun fail(code: String): Nothing = throw SheetErrorException(code)
