/*
 * Lists the dashboard's period choices, each with an Arabic display label.
 */
package com.pelbevex.erp.data

enum class DashboardPeriod(val label: String) { TODAY("اليوم"), WEEK("هذا الأسبوع"), MONTH("هذا الشهر"), YEAR("هذا العام"), CUSTOM("مخصص"), ALL("الكل") }
