package com.pelbevex.erp.data.decision

/** نوع العقدة في شجرة القرار. */
enum class TreeKind(val title: String) { DECISION("قرار"), CHANCE("احتمال"), END("نتيجة") }
