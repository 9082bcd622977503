/*
 * Describes an uncertain quantity by a distribution kind and parameters that default to a; draw
 * samples it with a caller-supplied Random, and mean returns its theoretical average.
 */
package com.pelbevex.erp.data.decision

import java.util.Random
import kotlin.math.sqrt

/** ‏قيمة غير مؤكدة يصفها نوع توزيع ومعاملاته a وb وc */
data class Uncertain(
    val kind: Distribution,
    val a: Double,
    val b: Double = a,
    val c: Double = a,
) {

    /** ‏رسم قيمة عشوائية من التوزيع */
    fun draw(rng: Random): Double = when (kind) {
        Distribution.FIXED -> a
        Distribution.UNIFORM -> a + (b - a) * rng.nextDouble()
        Distribution.NORMAL -> a + b * rng.nextGaussian()
        Distribution.TRIANGULAR -> {
            // ‏التوزيع المثلثي: a الأدنى، b المنوال، c الأعلى
            val u = rng.nextDouble()
            // fc is the cumulative share below the mode; with a=0, b=2, c=10 it is 0.2, so u under
            // 0.2 takes the rising branch, and zero width falls back to 0.5.
            val fc = if (c > a) (b - a) / (c - a) else 0.5
            if (u < fc) a + sqrt((c - a) * u * (b - a))
            else c - sqrt((1 - u) * (c - a) * (c - b))
        }
    }

    /** ‏الوسط النظري للتوزيع */
    val mean: Double get() = when (kind) {
        Distribution.FIXED, Distribution.NORMAL -> a
        Distribution.UNIFORM -> (a + b) / 2
        Distribution.TRIANGULAR -> (a + b + c) / 3
    }
}
