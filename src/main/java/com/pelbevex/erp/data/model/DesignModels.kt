/*
 * Declares two maps of record-table schemas. Each map is built once inside run and keyed by table
 * name through associateBy, so callers fetch a table with its name string. Every RecordTable gets
 * a name, two Arabic texts and an ordered list of RecordField entries. A field gives a key and
 * Arabic text, and may add a FieldKind, choice options, required or a default.
 */
package com.pelbevex.erp.data.model

val designTables: Map<String, RecordTable> = run {
    // Name comes first and is the only required field in every list here. UpdatedAt appears in all
    // four lists.
    val designDesignFields = listOf(
        RecordField("Name", "اسم التصميم", required = true),
        RecordField("Kind", "النوع"),
        RecordField("Data", "التصميم"),
        RecordField("UpdatedAt", "آخر تعديل"),
    )
    val designBuildingProjectsFields = listOf(
        RecordField("Name", "اسم المشروع", required = true),
        RecordField("Category", "الفئة"),
        RecordField("ProjectJson", "المشروع"),
        RecordField("UpdatedAt", "آخر تعديل"),
    )
    // Only the two architecture schemas mark fields FieldKind.Number. Fields with no kind argument
    // take RecordField's default kind.
    val archStudioFields = listOf(
        RecordField("Name", "اسم المشروع", required = true),
        RecordField("ProjectGz", "المشروع"),
        RecordField("Elements", "العناصر", FieldKind.Number),
        RecordField("Levels", "الأدوار", FieldKind.Number),
        RecordField("UpdatedAt", "آخر تعديل"),
        RecordField("UpdatedBy", "عُدّل بواسطة"),
    )
    val archPlanFields = listOf(
        RecordField("Name", "اسم النموذج", required = true),
        RecordField("Category", "الفئة"),
        RecordField("Kind", "النوع"),
        RecordField("DataGz", "النموذج"),
        RecordField("Thumb", "الرسم المصغر"),
        RecordField("Floors", "الأدوار", FieldKind.Number),
        RecordField("Area", "المساحة", FieldKind.Number),
        RecordField("UpdatedAt", "آخر تعديل"),
        RecordField("UpdatedBy", "عُدّل بواسطة"),
    )
    // associateBy keeps the last table for a repeated name, so a duplicate here would hide the
    // earlier one. The four names are distinct, which gives a four-entry map.
    listOf(
        RecordTable(
            "MfgPrintDesigns",
            "تصاميم المطبوعات",
            "تصميم",
            designDesignFields,
        ),
        RecordTable(
            "DesignBuildingProjects",
            "مشروعات المباني",
            "مشروع",
            designBuildingProjectsFields,
        ),
        RecordTable(
            "ArchStudioProjects",
            "مشروعات الاستوديو الهندسي",
            "مشروع",
            archStudioFields,
        ),
        RecordTable(
            "ArchPlanTemplates",
            "نماذج المخططات الخاصة",
            "نموذج",
            archPlanFields,
        ),
    ).associateBy { it.name }
}

/**
 * Separate from designTables, so a caller needing both looks in each map.
 */
val designProfileTables: Map<String, RecordTable> = run {
    val designProfilesFields = listOf(
        RecordField("Name", "اسم البروفايل", required = true),
        RecordField("Data", "المحتوى"),
        RecordField("UpdatedAt", "آخر تعديل"),
    )
    // Print orders use choice, money, phone, date and multiline kinds. Defaults are strings even
    // for numbers, so Quantity's "1000" is passed as text.
    val printOrderFields = listOf(
        RecordField("Name", "العمل", required = true),
        RecordField("Kind", "النوع"),
        RecordField("Size", "المقاس"),
        RecordField("Material", "الخامة"),
        RecordField("Finish", "التشطيب", FieldKind.Choice, PrintOrders.finishes, default = "none"),
        RecordField("Sides", "الوجوه", FieldKind.Choice,
            listOf("1" to "وجه واحد", "2" to "وجهان"), default = "1"),
        RecordField("Quantity", "الكمية", FieldKind.Number, default = "1000"),
        RecordField("UnitPrice", "سعر القطعة", FieldKind.Money),
        RecordField("Setup", "تكلفة التجهيز", FieldKind.Money),
        RecordField("Total", "الإجمالي", FieldKind.Money),
        RecordField("Printer", "المطبعة"),
        RecordField("Phone", "هاتف المطبعة", FieldKind.Phone),
        RecordField("DueDate", "موعد التسليم", FieldKind.Date),
        RecordField("Status", "الحالة", FieldKind.Choice, PrintOrders.statuses, default = "new"),
        RecordField("DesignRef", "التصميم"),
        RecordField("Notes", "ملاحظات للمطبعة", FieldKind.Multiline),
    )
    val printDesignsFields = listOf(
        RecordField("Name", "اسم التصميم", required = true),
        RecordField("Data", "التصميم"),
        RecordField("UpdatedAt", "آخر تعديل"),
    )
    val esignFields = listOf(
        RecordField("Name", "اسم المستند", required = true),
        RecordField("Data", "المستند"),
        RecordField("UpdatedAt", "آخر تعديل"),
    )
    val brandKitFields = listOf(
        RecordField("Name", "الاسم", required = true),
        RecordField("Data", "الهوية"),
        RecordField("UpdatedAt", "آخر تعديل"),
    )
    // Only DesignPrintOrders passes prefix and seedSamples. The other tables rely on RecordTable's
    // defaults for both.
    listOf(
        RecordTable("DesignProfiles", "البروفايلات التعريفية", "بروفايل", designProfilesFields),
        RecordTable("DesignPrintOrders", "طلبات الطباعة", "طلب طباعة", printOrderFields, codePrefix = "PRT-", stampsCreatedAt = true),
        RecordTable("DesignCanvases", "تصاميم المحرر الحر", "تصميم", printDesignsFields),
        RecordTable("ESignEnvelopes", "مستندات التوقيع الإلكتروني", "مستند", esignFields),
        RecordTable("DesignBrandKits", "هوية العلامة التجارية", "هوية", brandKitFields),
    ).associateBy { it.name }
}
