/*
 * Wraps a profile verification call in a no-argument callable so it can be passed wherever a () ->
 * Unit handler is expected. The states are passed as MutableState holders, not as their current
 * values, so verify reads and writes them at the moment the action is invoked, not when the action
 * is built.
 */
package com.pelbevex.storefront.ui

import androidx.compose.runtime.MutableState
import com.pelbevex.storefront.data.StorefrontApi
import com.pelbevex.storefront.model.StoreCustomerContact
import kotlinx.coroutines.CoroutineScope

/**
 * Holds everything verify needs, so callers can build the action once and invoke it later.
 */
private class StoreProfileVerifyAction(
  private val scope: CoroutineScope,
  private val verifying: MutableState<Boolean>,
  private val code: MutableState<String>,
  private val error: MutableState<String>,
  private val api: StorefrontApi,
  private val sessionToken: String?,
  private val onNotice: (String) -> Unit,
  private val loaded: MutableState<StoreCustomerContact>,
  private val draft: MutableState<StoreCustomerContact>,
  private val serverOutdated: MutableState<Boolean>,
) : () -> Unit {
  /**
   * Each call forwards every stored value unchanged to verify.
   */
  override fun invoke() {
    verify(
      scope = scope,
      verifying = verifying,
      code = code,
      error = error,
      api = api,
      sessionToken = sessionToken,
      onNotice = onNotice,
      loaded = loaded,
      draft = draft,
      serverOutdated = serverOutdated,
    )
  }
}
