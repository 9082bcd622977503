/*
 * Wraps a computation so its value or thrown exception comes back as a Result.
 */
package com.pelbevex.erp.feature.finance

/**
 * Runs a computation, capturing any failure in the returned [Result].
 */
internal class ComputeRunner(private val compute: () -> Any?) {
    operator fun invoke(): Result<Any?> = runCatching { compute() }
}
