/*
 * Builds a (Boolean) -> Unit callback for one advertising space. When invoked, it launches a
 * coroutine in scope and builds a new list in which only that space's enabled flag is replaced. It
 * then hands that list to persist, together with the shared saving, spaces and message states and
 * a status text.
 */
package com.pelbevex.erp.feature.sales

import kotlinx.coroutines.launch

@kotlin.Suppress("UNCHECKED_CAST", "USELESS_CAST", "INAPPLICABLE_JVM_NAME", "UNUSED_ANONYMOUS_PARAMETER")
internal class SpaceEnabledToggle(
            private val scope: kotlinx.coroutines.CoroutineScope,
            private val spaces: androidx.compose.runtime.MutableState<List<AdvertisingSpace>>,
            private val row: AdvertisingSpace,
            private val saving: androidx.compose.runtime.MutableState<Boolean>,
            private val graph: com.pelbevex.erp.core.AppGraph,
            private val settingsPath: String,
            private val message: androidx.compose.runtime.MutableState<String>
        ) : (Boolean) -> Unit {
            override operator fun invoke(enabled: Boolean) {
                scope.launch {
                    // The list is read from spaces.value when the coroutine runs, not when the
                    // toggle was created. Entries are matched by id, so a row with no matching id
                    // leaves next equal to the current list.
                    val next = spaces.value.map {
                        if (it.id == row.id) it.copy(enabled = enabled) else it
                    }
                    // The status text is chosen by enabled, with one string for switching the
                    // space on and another for switching it off.
                    persist(
                        saving,
                        graph,
                        settingsPath,
                        spaces,
                        message,
                        next,
                        if (enabled) "تم تفعيل المساحة الإعلانية في المتجر." else "تم إيقاف المساحة الإعلانية."
                    )
                }
            }
        }
