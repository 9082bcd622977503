/*
 * Holds the fixed Arabic value lists for lands, buildings, units and contracts, and derives the
 * availability shown for a unit. unitState matches contract records to a unit by key, so the Kind
 * and Status values it compares must match ContractKinds and ContractStates.
 */
package com.pelbevex.erp.data.model

/** Fixed value lists for the Real Estate module. */
object RealEstateCatalog {
    val LandUses = listOf("سكني", "تجاري", "سكني تجاري", "صناعي", "زراعي", "استثماري")
    val LandStates = listOf("متاحة", "قيد التطوير", "مطوّرة", "مباعة")
    val Ownerships = listOf("مملوكة", "مستأجرة", "شراكة", "وقف")

    val BuildingKinds = listOf(
        "عمارة سكنية", "فيلا", "مجمع سكني", "مجمع تجاري",
        "برج مكاتب", "مستودع", "مصنع", "مبنى متعدد الاستخدام",
    )
    val BuildingStates = listOf("تحت التصميم", "تحت الإنشاء", "مكتمل", "تحت الصيانة")

    val UnitKinds = listOf("شقة", "فيلا", "دوبلكس", "محل تجاري", "مكتب", "مستودع", "موقف", "غرفة")
    val UnitStates = listOf("متاحة", "محجوزة", "مباعة", "مؤجرة", "غير متاحة")

    val ContractKinds = listOf("بيع", "إيجار", "حجز")
    val ContractStates = listOf("ساري", "منفذ", "منتهي", "ملغى")

    /**
     * Derives a unit's availability from its live contracts (states ساري/منفذ):
     * مباعة > مؤجرة > محجوزة > الحالة المخزّنة.
     */
    fun unitState(unit: SyncedRecord, contracts: List<SyncedRecord>): String {
        // Only contracts whose unitKey equals the unit's key and whose Status is ساري or منفذ
        // count, so منتهي and ملغى contracts never affect the result.
        val live = contracts.filter {
            it["unitKey"] == unit.key && it["Status"] in setOf("ساري", "منفذ")
        }
        return when {
            // A sale counts whether it is ساري or منفذ, while rent and reservation below count
            // only while ساري. For example, a unit with a ساري rent and a منفذ sale shows مباعة.
            live.any { it["Kind"] == "بيع" } -> "مباعة"
            live.any { it["Kind"] == "إيجار" && it["Status"] == "ساري" } -> "مؤجرة"
            // A reservation applies only when there is no sale and no live rent. If nothing
            // matches, a blank stored Availability shows as متاحة.
            live.any { it["Kind"] == "حجز" && it["Status"] == "ساري" } -> "محجوزة"
            else -> unit["Availability"].ifBlank { "متاحة" }
        }
    }
}
