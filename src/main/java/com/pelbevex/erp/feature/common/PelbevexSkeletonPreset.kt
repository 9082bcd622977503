/*
 * Enumerates placeholder layout shapes for skeleton loading views.
 */
package com.pelbevex.erp.feature.common

enum class PelbevexSkeletonPreset {
    DASHBOARD,

    LIST,

    /** Card grid. */
    GRID,

    TABLE,

    FORM,
}
