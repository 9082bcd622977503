/*
 * Returned to a DisposableEffect so Compose calls dispose when the effect leaves composition,
 * which resets the shared AccFilters state.
 */
package com.pelbevex.erp.feature.accounting

import androidx.compose.runtime.DisposableEffectResult

/** عند التخلص منه يُنقص عدد الإتاحات ويصفّر الفلتر النشط ويغلق القائمة. */
class AccFilterDisposer(private val filters: AccFilters) : DisposableEffectResult {
    override fun dispose() { filters.available -= 1; filters.active = 0; filters.open = false }
}
