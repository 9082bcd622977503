/*
 * Compile-time integer durations for motion, ordered from Instant up to Shimmer.
 */
package com.pelbevex.erp.ui.theme

object PelbevexMotion {
    const val Instant = 90
    const val Fast = 140
    const val Standard = 220
    const val Emphasized = 320
    const val Shimmer = 1_320
}
