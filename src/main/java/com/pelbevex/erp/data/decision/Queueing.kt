/*
 * Computes steady-state M/M/c metrics and the total server-plus-waiting cost for one server count,
 * and compare evaluates consecutive counts starting from the smallest stable one.
 */
package com.pelbevex.erp.data.decision

import kotlin.math.floor

// ====================================================================
//  M/M/c وأفضل عدد صرّافين
// ====================================================================
object Queueing {

    /** M/M/c قياسي */
    fun mmc(lambda: Double, mu: Double, c: Int, serverCost: Double = 0.0, waitCost: Double = 0.0): QueueResult {
        val r = lambda / mu
        val rho = r / c
        // Non-positive rates, or rho of at least 1, return infinite metrics flagged false.
        if (lambda <= 0 || mu <= 0 || rho >= 1.0)
            return QueueResult(c, rho, 0.0, 1.0, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, false)
        var sum = 1.0; var term = 1.0
        for (k in 1 until c) { term *= r / k; sum += term }
        // After the loop, term is r^(c-1)/(c-1)!, so last is r^c/c!/(1-rho), the weight of the
        // waiting states.
        val last = term * r / c / (1.0 - rho)
        val p0 = 1.0 / (sum + last)
        val pw = last * p0
        val lq = pw * rho / (1.0 - rho)
        val wq = lq / lambda
        val w = wq + 1.0 / mu
        val l = lambda * w
        return QueueResult(c, rho, p0, pw, lq, l, wq, w, c * serverCost + l * waitCost, true)
    }

    /** نطاق أعداد صرّافين معقولة (upTo قيمة بدءًا من أصغر c مستقر) */
    fun compare(lambda: Double, mu: Double, serverCost: Double, waitCost: Double, upTo: Int = 12): List<QueueResult> {
        // For example, lambda 5 and mu 2 give floor(2.5)+1 = 3, the first c with rho below 1.
        val minC = maxOf(1, floor(lambda / mu).toInt() + 1)
        return (minC until minC + upTo).map { mmc(lambda, mu, it, serverCost, waitCost) }
    }
}
