/*
 * Unless an entry overrides them, the constructor defaults leave a column hidden from the default
 * view, optional and in the quantities group.
 */
package com.pelbevex.erp.feature.inventory

// Columns of the inventory balance table, with their titles, default visibility and column groups.
internal enum class InventoryBalanceColumn(
    val title: String,
    val defaultVisible: Boolean = false,
    val required: Boolean = false,
    val group: String = "الكميات",
    val hidden: Boolean = false
) {
    /**
     * The only entry with required = true; no entry sets hidden, so every column keeps it false.
     */
    Product("اسم الصنف", defaultVisible = true, required = true, group = "البيانات"),
    Unit("الوحدة", defaultVisible = true, group = "البيانات"),
    /**
     * Opening through Forecast take the default quantities group and only switch visibility on.
     */
    Opening("رصيد أول المدة", defaultVisible = true),
    Incoming("الوارد", defaultVisible = true),
    Outgoing("المنصرف", defaultVisible = true),
    Remaining("الرصيد الحالي", defaultVisible = true),
    OnOrder("في أوامر الشراء", defaultVisible = true),
    Forecast("الرصيد المتوقع", defaultVisible = true),
    PurchasePrice("تكلفة الوحدة", defaultVisible = true, group = "الأسعار"),
    RetailExcludingTax("سعر البيع قبل الضريبة", defaultVisible = true, group = "الأسعار"),
    RetailIncludingTax("سعر البيع بعد الضريبة", defaultVisible = true, group = "الأسعار"),
    WholesalePrice("سعر الجملة", defaultVisible = true, group = "الأسعار"),
    /**
     * TaxRate, InventoryValue, Barcode, Category, Supplier, Brand, ReorderLevel, MaximumStock and
     * Branch stay hidden by default.
     */
    TaxRate("نسبة الضريبة", group = "الأسعار"),
    Cost("قيمة المخزون بالتكلفة", defaultVisible = true, group = "الربحية"),
    InventoryValue("قيمة المخزون بسعر البيع", group = "الربحية"),
    ProfitMargin("هامش الربح %", defaultVisible = true, group = "الربحية"),
    UnitProfit("ربح الوحدة", defaultVisible = true, group = "الربحية"),
    ExpiryDate("تاريخ الانتهاء", defaultVisible = true, group = "البيانات"),
    Barcode("الباركود", group = "البيانات"),
    Category("الفئة", group = "البيانات"),
    Supplier("المورد", group = "البيانات"),
    Brand("الماركة", group = "البيانات"),
    /**
     * ReorderLevel and MaximumStock land in the quantities group through the default rather than
     * an explicit group.
     */
    ReorderLevel("حد إعادة الطلب"),
    MaximumStock("الحد الأعلى"),
    Branch("الفرع", group = "البيانات");
}
