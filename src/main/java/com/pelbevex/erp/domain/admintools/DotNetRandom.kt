/*
 * The seeded pseudo-random generator of the admin tools' simulations: Knuth's subtractive
 * generator, laid out as the .NET System.Random(seed) one, so a given seed always yields the same
 * sample sequence (and the same report) on every device.
 */
package com.pelbevex.erp.domain.admintools

import kotlin.math.abs

class DotNetRandom(seed: Int) {
    private val seedArray = IntArray(56)
    private var inext = 0
    private var inextp = 21

    init {
        val subtraction = if (seed == Int.MIN_VALUE) Int.MAX_VALUE else abs(seed)
        var mj = MSEED - subtraction
        seedArray[55] = mj
        var mk = 1
        for (i in 1 until 55) {
            val ii = (21 * i) % 55
            seedArray[ii] = mk
            mk = mj - mk
            if (mk < 0) mk += MBIG
            mj = seedArray[ii]
        }
        repeat(4) {
            for (i in 1 until 56) {
                seedArray[i] -= seedArray[1 + (i + 30) % 55]
                if (seedArray[i] < 0) seedArray[i] += MBIG
            }
        }
    }

    private fun internalSample(): Int {
        if (++inext >= 56) inext = 1
        if (++inextp >= 56) inextp = 1
        var value = seedArray[inext] - seedArray[inextp]
        if (value == MBIG) value--
        if (value < 0) value += MBIG
        seedArray[inext] = value
        return value
    }

    /** A double in [0, 1). */
    fun nextDouble(): Double = internalSample() * (1.0 / MBIG)

    private companion object {
        const val MBIG = Int.MAX_VALUE
        const val MSEED = 161803398
    }
}
