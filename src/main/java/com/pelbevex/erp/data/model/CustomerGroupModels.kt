/*
 * The record tables behind customer groups and their prices (routes CustomerGroups and
 * CustomerGroupPrices): each group carries a discount, each price row a product's price for a group.
 */
package com.pelbevex.erp.data.model

val customerGroupTables: Map<String, RecordTable> = listOf(
    RecordTable("CustomerGroups", "مجموعات العملاء", "مجموعة", listOf(
        RecordField("Name", "الاسم", required = true),
        RecordField("DiscountPercent", "نسبة الخصم %", FieldKind.Number),
        RecordField("Notes", "ملاحظات", FieldKind.Multiline),
        RecordField("IsActive", "نشطة", FieldKind.Bool, default = "1"),
    ), "CG-", true),
    RecordTable("CustomerGroupPrices", "أسعار مجموعات العملاء", "سعر", listOf(
        RecordField("Group", "المجموعة", FieldKind.Link, linkTable = "CustomerGroups", required = true),
        RecordField("ProductCode", "كود الصنف", required = true),
        RecordField("Price", "السعر", FieldKind.Money, required = true),
        RecordField("Notes", "ملاحظات"),
    ), "CGP-", true),
).associateBy { it.name }
