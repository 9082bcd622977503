/*
 * Builds a no-argument callback that moves the advertising space at index one place earlier. It
 * launches a coroutine that reorders a copy of spaces.value and passes the result to persist with
 * the shared states and a reorder status text.
 */
package com.pelbevex.erp.feature.sales

import kotlinx.coroutines.launch

@kotlin.Suppress("UNCHECKED_CAST", "USELESS_CAST", "INAPPLICABLE_JVM_NAME", "UNUSED_ANONYMOUS_PARAMETER")
internal class SpaceMoveUp(
            private val index: Int,
            private val scope: kotlinx.coroutines.CoroutineScope,
            private val spaces: androidx.compose.runtime.MutableState<List<AdvertisingSpace>>,
            private val saving: androidx.compose.runtime.MutableState<Boolean>,
            private val graph: com.pelbevex.erp.core.AppGraph,
            private val settingsPath: String,
            private val message: androidx.compose.runtime.MutableState<String>
        ) : () -> Unit {
            override operator fun invoke() {
                // Index 0 is already first, so the call does nothing and no coroutine is launched.
                if (index > 0) {
                    scope.launch {
                        // The reordering runs on a mutable copy. For example, index 2 in [A, B, C,
                        // D] removes C and inserts it at 1, giving [A, C, B, D].
                        val next = spaces.value.toMutableList().apply {
                            val item = removeAt(index)
                            add(index - 1, item)
                        }
                        persist(saving, graph, settingsPath, spaces, message, next, "تم تعديل ترتيب المساحات الإعلانية.")
                    }
                }
            }
        }
