package com.pelbevex.erp.data.model

/** جداول قاعدة بيانات دعم القرار، مفهرسة باسم الجدول. */
val decisionTables: Map<String, RecordTable> = listOf(
    RecordTable(
        name = "DecisionCases", title = "سجل القرارات", singular = "قرار",
        fields = listOf(
            RecordField("Name", "اسم القرار", required = true),
            RecordField("Method", "الأسلوب"),
            RecordField("DataJson", "البيانات"),
            RecordField("Summary", "التوصية"),
            RecordField("Status", "الحالة", default = "مسودة"),
            RecordField("Owner", "صاحب القرار"),
            RecordField("Outcome", "النتيجة الفعلية"),
            RecordField("ReviewedAt", "تاريخ المراجعة"),
            RecordField("UpdatedAt", "آخر تعديل"),
            RecordField("UpdatedBy", "عُدّل بواسطة"),
        ),
    ),
).associateBy { it.name }
