package com.pelbevex.erp.data.model

/** حقل نموذج. */
data class RecordField(
    val name: String,
    val label: String,
    val kind: FieldKind = FieldKind.Text,
    /** خيارات القوائم. */
    val options: List<Pair<String, String>> = emptyList(),
    /** اسم جدول الوجهة لحقل الربط. */
    val linkTable: String = "",
    val required: Boolean = false,
    val default: String = "",
)
