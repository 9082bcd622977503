/*
 * Defines the schemas of four real estate tables (lands, buildings, units and contracts) as
 * RecordTable values built from RecordField lists, and exposes them as one map keyed by table
 * name. The tables form a chain through Link fields: each building points at a land, each unit at
 * a building, and each contract at a unit. Every linkTable string therefore has to equal the name
 * of another table declared here. Defaults are strings even for Number, Integer and Money fields,
 * such as "0" for areas and prices or "1" for Floors and Installments. Each table marks exactly
 * one field as required.
 */
package com.pelbevex.erp.data.model

/**
 * associateBy keys the map by each table's name, so realEstateTables["RealEstateUnits"] returns
 * the units schema, and if two entries shared a name the later one would replace the earlier. Each
 * table passes its own prefix string (LND-, BLD-, UNT-, RCT-). Lands, buildings and contracts pass
 * timestamps = true and declare CreatedAt, while units declare only UpdatedAt and leave the flag
 * unset. Units and contracts supply a title lambda that reads Number or CustomerName and falls
 * back to the record code when that value is blank. For example, a unit numbered A-3 shows as A-3,
 * and one with a blank number shows its code.
 */
val realEstateTables = listOf(
    RecordTable("RealEstateLands", "الأراضي", "أرض", listOf(
        RecordField("Code", "الرمز"),
        RecordField("Name", "اسم الأرض", required = true),
        RecordField("Parcel", "رقم القطعة"),
        RecordField("PlanNo", "رقم المخطط"),
        RecordField("Deed", "رقم الصك"),
        RecordField("City", "المدينة"),
        RecordField("District", "الحي"),
        RecordField("Area", "المساحة م²", kind = FieldKind.Number, default = "0"),
        RecordField("Width", "العرض م", kind = FieldKind.Number, default = "0"),
        RecordField("Depth", "العمق م", kind = FieldKind.Number, default = "0"),
        RecordField("Use", "الاستخدام", default = "سكني"),
        RecordField("Ownership", "الملكية", default = "مملوكة"),
        RecordField("Status", "الحالة", default = "متاحة"),
        RecordField("Cost", "تكلفة الشراء", kind = FieldKind.Money, default = "0"),
        RecordField("MarketValue", "القيمة السوقية", kind = FieldKind.Money, default = "0"),
        RecordField("Latitude", "خط العرض", kind = FieldKind.Number, default = "0"),
        RecordField("Longitude", "خط الطول", kind = FieldKind.Number, default = "0"),
        RecordField("Notes", "ملاحظات", kind = FieldKind.Multiline),
        RecordField("CreatedAt", "أُنشئ"),
        RecordField("UpdatedAt", "آخر تعديل"),
    ), "LND-", stampsCreatedAt = true),
    RecordTable("RealEstateBuildings", "المباني", "مبنى", listOf(
        RecordField("Code", "الرمز"),
        RecordField("Name", "اسم المبنى", required = true),
        RecordField("landKey", "الأرض", kind = FieldKind.Link, linkTable = "RealEstateLands"),
        RecordField("Kind", "النوع", default = "عمارة سكنية"),
        RecordField("Floors", "عدد الأدوار", kind = FieldKind.Integer, default = "1"),
        RecordField("BuiltArea", "مسطح البناء م²", kind = FieldKind.Number, default = "0"),
        RecordField("YearBuilt", "سنة الإنشاء"),
        RecordField("Permit", "رقم رخصة البناء"),
        RecordField("Status", "الحالة", default = "تحت التصميم"),
        RecordField("Cost", "تكلفة الإنشاء", kind = FieldKind.Money, default = "0"),
        RecordField("Notes", "ملاحظات", kind = FieldKind.Multiline),
        RecordField("CreatedAt", "أُنشئ"),
        RecordField("UpdatedAt", "آخر تعديل"),
    ), "BLD-", stampsCreatedAt = true),
    RecordTable("RealEstateUnits", "الوحدات العقارية", "وحدة", listOf(
        RecordField("Code", "الرمز"),
        RecordField("Number", "رقم الوحدة", required = true),
        RecordField("buildingKey", "المبنى", kind = FieldKind.Link, linkTable = "RealEstateBuildings"),
        RecordField("Kind", "النوع", default = "شقة"),
        RecordField("Floor", "الدور"),
        RecordField("Area", "المساحة م²", kind = FieldKind.Number, default = "0"),
        RecordField("Bedrooms", "غرف النوم", kind = FieldKind.Integer, default = "0"),
        RecordField("Bathrooms", "دورات المياه", kind = FieldKind.Integer, default = "0"),
        RecordField("SalePrice", "سعر البيع", kind = FieldKind.Money, default = "0"),
        RecordField("AnnualRent", "الإيجار السنوي", kind = FieldKind.Money, default = "0"),
        RecordField("Availability", "التوفر", default = "متاحة"),
        RecordField("Notes", "ملاحظات", kind = FieldKind.Multiline),
        RecordField("UpdatedAt", "آخر تعديل"),
    ), "UNT-", titleOf = { it["Number"].ifBlank { it.code } }),
    RecordTable("RealEstateContracts", "العقود", "عقد", listOf(
        RecordField("Code", "الرمز"),
        RecordField("unitKey", "الوحدة", kind = FieldKind.Link, linkTable = "RealEstateUnits"),
        RecordField("Kind", "النوع", default = "إيجار"),
        RecordField("CustomerName", "العميل", required = true),
        RecordField("CustomerPhone", "جوال العميل", kind = FieldKind.Phone),
        RecordField("Date", "تاريخ العقد", kind = FieldKind.Date),
        RecordField("StartDate", "البداية", kind = FieldKind.Date),
        RecordField("EndDate", "النهاية", kind = FieldKind.Date),
        RecordField("Amount", "قيمة العقد", kind = FieldKind.Money, default = "0"),
        RecordField("Installments", "عدد الدفعات", kind = FieldKind.Integer, default = "1"),
        RecordField("Paid", "المحصّل", kind = FieldKind.Money, default = "0"),
        RecordField("Status", "الحالة", default = "ساري"),
        RecordField("Notes", "ملاحظات", kind = FieldKind.Multiline),
        RecordField("CreatedAt", "أُنشئ"),
    ), "RCT-", stampsCreatedAt = true, titleOf = { it["CustomerName"].ifBlank { it.code } }),
).associateBy { it.name }
