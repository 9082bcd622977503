/*
 * Orders day flows by capacity above reserve, largest first, because the arguments are compared in
 * swapped order.
 */
package com.pelbevex.erp.ai

internal class CollectionScheduleCapacityComparator : Comparator<PelbevexCashMaturityPlanningEngine.DayFlow> {
        override fun compare(
            a: PelbevexCashMaturityPlanningEngine.DayFlow,
            b: PelbevexCashMaturityPlanningEngine.DayFlow
        ): Int = compareValues(b.capacityAboveReserve, a.capacityAboveReserve)
    }
