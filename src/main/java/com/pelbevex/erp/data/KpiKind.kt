package com.pelbevex.erp.data

/**
 * Kinds of KPI value: a money amount, a count or a percentage.
 */
enum class KpiKind { MONEY, COUNT, PERCENT }
