/*
 * Two languages, each paired with the string held in code.
 */
package com.pelbevex.erp.data

enum class AppLanguage(val code: String) { ARABIC("ar"), ENGLISH("en") }
