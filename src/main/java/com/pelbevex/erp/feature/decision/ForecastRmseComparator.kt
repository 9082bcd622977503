/*
 * Orders forecast methods by ascending rmse, casting each compared item to ForecastMethod.
 */
package com.pelbevex.erp.feature.decision

import com.pelbevex.erp.data.decision.ForecastMethod

class ForecastRmseComparator<T>() : Comparator<Any?> { override fun compare(a: Any?, b: Any?) = compareValues((a as ForecastMethod).rmse, (b as ForecastMethod).rmse) }
