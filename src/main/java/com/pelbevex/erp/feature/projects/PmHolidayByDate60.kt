/*
 * Orders holidays by date, earliest first; compareValues places a null date before any other.
 */
package com.pelbevex.erp.feature.projects

import com.pelbevex.erp.data.model.PmHoliday

import java.util.Comparator

import kotlin.comparisons.compareValues

class PmHolidayByDate60 : Comparator<PmHoliday> {
    override fun compare(a: PmHoliday, b: PmHoliday) = compareValues(a.date, b.date)
}
