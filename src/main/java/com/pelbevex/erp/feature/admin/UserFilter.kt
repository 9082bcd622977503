/*
 * Enumerates the user list filters, each paired with a display title.
 */
package com.pelbevex.erp.feature.admin

internal enum class UserFilter(val title: String) {
    All("الكل"), Active("نشط"), Suspended("موقوف"), Admins("المدراء")
}
