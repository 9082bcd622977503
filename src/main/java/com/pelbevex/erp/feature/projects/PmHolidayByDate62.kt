/*
 * Sorts holidays by ascending date, with compareValues putting any null date ahead of non-null
 * ones.
 */
package com.pelbevex.erp.feature.projects

import com.pelbevex.erp.data.model.PmHoliday

import java.util.Comparator

import kotlin.comparisons.compareValues

class PmHolidayByDate62 : Comparator<PmHoliday> {
    override fun compare(a: PmHoliday, b: PmHoliday) = compareValues(a.date, b.date)
}
