/*
 * Lists the employee module's tabs, each constant carrying the Arabic label in title. values()
 * returns them in declaration order, so moving a constant also changes its ordinal and its
 * position in that list.
 */
package com.pelbevex.erp.feature.employeesapp

internal enum class EmpTab(val title: String) {
    Staff("الموظفون"),
    Today("اليوم"),
    Attendance("البصمات"),
    Reports("التقارير"),
    Requests("الطلبات"),
    Tasks("المهام"),
    Violations("المخالفات"),
    Loans("السلف"),
    Documents("المستندات"),
    Evaluations("التقييم"),
    Letters("الخطابات"),
    Profiles("الملفات"),
    Messages("الرسائل"),
    PayrollFeed("مسيّر الشهر"),
    Payroll("الرواتب"),
    Schedule("الدوام"),
    Roster("الجدول"),
    Inbox("الوارد"),
    Policies("السياسات"),
    Surveys("الاستبيانات"),
    Photos("الصور"),
    Expenses("المصروفات"),
    Custody("العُهد"),
    Training("التدريب"),
    Cards("التحقق من البطاقة"),
    Audit("السجل"),
    Tamper("التلاعب"),
    Rules("الإعدادات"),
}
