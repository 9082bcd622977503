package com.pelbevex.erp.feature.accounting

/** إيضاح مبني: مفتاح وعنوان ونص وقائمة كلمات. */
class BuiltNote(val key: String, val title: String, val text: String, val words: List<String>)
