/*
 * Adapts setEmail on an AuthViewModel into a plain String callback.
 */
package com.pelbevex.erp.feature.auth

private class EmailUpdater(private val receiver: AuthViewModel) : (String) -> Unit { override fun invoke(p1: String) = receiver.setEmail(p1) }
