/*
 * Lists the HR screens, each with a lookup key and a display title, and maps stored keys back to
 * screens.
 */
package com.pelbevex.erp.feature.hr

enum class HrPage(val key: String, val title: String) {
    Dashboard("Dashboard", "لوحة الموارد البشرية"),
    Employees("Employees", "الموظفون"),
    Organization("Organization", "الهيكل التنظيمي"),
    Branches("Branches", "الفروع"),
    Payroll("Payroll", "الرواتب"),
    Reports("Reports", "تقارير الموارد البشرية"),
    Documents("Documents", "مستندات الموظفين"),
    Leaves("Leaves", "الإجازات"),
    Loans("Loans", "السلف والقروض"),
    Rewards("Rewards", "المكافآت والحوافز"),
    Performance("Performance", "تقييم الأداء"),
    Attendance("Attendance", "الحضور والانصراف"),
    Devices("Devices", "أجهزة البصمة"),
    EmployeesApp("EmployeesApp", "الموظفون")
    ;

    companion object {
        /**
         * Matches keys case-insensitively, so "payroll" gives Payroll, while an unmatched key such
         * as "Salary" falls back to Dashboard instead of failing.
         */
        fun fromKey(key: String): HrPage = entries.firstOrNull { it.key.equals(key, ignoreCase = true) } ?: Dashboard
    }
}
