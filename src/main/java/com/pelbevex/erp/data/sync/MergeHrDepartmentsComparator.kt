/*
 * Orders HR department records by Arabic name, falling back to English name and then department
 * code when blank; elements that are not department records fail the cast.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.HrDepartmentRecord

@JvmName("mergeHrDepartmentsSelector1")
internal fun <T> mergeHrDepartmentsSelector() = Comparator<T> { a, b ->
    val ka = (a as HrDepartmentRecord).let { it.arabicName.ifBlank { it.englishName }.ifBlank { it.departmentCode } }
    val kb = (b as HrDepartmentRecord).let { it.arabicName.ifBlank { it.englishName }.ifBlank { it.departmentCode } }
    compareValues(ka, kb)
}
