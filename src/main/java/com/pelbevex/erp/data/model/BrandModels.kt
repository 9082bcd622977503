/*
 * Declares the InventoryBrands table, with its fields, defaults and the BRD- prefix, in a map
 * keyed by table name, and reads active brand names back out of a snapshot. brandCatalogNames
 * drops rows that isActiveBrand rejects. It then sorts rows whose Kind is company after every
 * other kind, and orders each group by Arabic collation of the trimmed Name. Finally it removes
 * blank names and keeps only the first of any names that are equal when case is ignored. A null
 * snapshot or a missing table gives an empty list.
 */
package com.pelbevex.erp.data.model

import com.pelbevex.erp.data.sync.NativeErpSnapshot
import java.text.Collator
import java.util.Locale

/** جداول الماركات، مفهرسة باسم الجدول. */
val brandTables: Map<String, RecordTable> = listOf(
    // ── الماركة / الشركة ──
    RecordTable(
        "InventoryBrands",
        "الماركات والشركات",
        "ماركة أو شركة",
        listOf(
            RecordField("Name", "الاسم", required = true),
            RecordField("EnglishName", "الاسم بالإنجليزية"),
            RecordField("Kind", "النوع", FieldKind.Choice, options = BrandCatalog.kinds, default = "brand"),
            RecordField("Company", "الشركة المالكة / المصنّعة"),
            RecordField("Country", "بلد المنشأ"),
            RecordField("Phone", "الهاتف", FieldKind.Phone),
            RecordField("Website", "الموقع الإلكتروني"),
            RecordField("Notes", "ملاحظات", FieldKind.Multiline),
            RecordField("IsActive", "نشط", FieldKind.Bool, default = "1"),
        ),
        "BRD-",
        true,
    ),
).associateBy(RecordTable::name)

/** الماركة نشطة إن كان `IsActive` فارغاً أو `1` أو `true`. */
fun SyncedRecord.isActiveBrand(): Boolean = get("IsActive").trim().let {
    // The value is trimmed first, and the true check ignores case, so " True " counts as active
    // while "0" or "yes" do not.
    it.isBlank() || it == "1" || it.equals("true", true)
}

/** أسماء الماركات النشطة من اللقطة، بلا تكرار. */
fun NativeErpSnapshot?.brandCatalogNames(): List<String> =
    (this?.records?.rows("InventoryBrands") ?: emptyList())
        .filter(SyncedRecord::isActiveBrand)
        // الماركات قبل الشركات، ثم بالاسم وفق الترتيب العربي.
        .sortedWith(compareBy<SyncedRecord> { if (it.get("Kind") == "company") 1 else 0 }
            .thenComparing(Comparator { a, b ->
                Collator.getInstance(Locale("ar")).compare(a.get("Name").trim(), b.get("Name").trim())
            }))
        .map { it.get("Name").trim() }
        .filter { it.isNotBlank() }
        // إزالة التكرار دون اعتبار حالة الأحرف.
        .distinctBy { it.lowercase(Locale.ROOT) }
