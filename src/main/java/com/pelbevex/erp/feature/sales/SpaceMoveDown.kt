/*
 * Builds a no-argument callback that moves the advertising space at index one place later. It
 * mirrors the move-up callback, reordering a copy of spaces.value inside a launched coroutine and
 * passing the result to persist with the same reorder status text.
 */
package com.pelbevex.erp.feature.sales

import kotlinx.coroutines.launch

@kotlin.Suppress("UNCHECKED_CAST", "USELESS_CAST", "INAPPLICABLE_JVM_NAME", "UNUSED_ANONYMOUS_PARAMETER")
internal class SpaceMoveDown(
            private val index: Int,
            private val scope: kotlinx.coroutines.CoroutineScope,
            private val spaces: androidx.compose.runtime.MutableState<List<AdvertisingSpace>>,
            private val saving: androidx.compose.runtime.MutableState<Boolean>,
            private val graph: com.pelbevex.erp.core.AppGraph,
            private val settingsPath: String,
            private val message: androidx.compose.runtime.MutableState<String>
        ) : () -> Unit {
            override operator fun invoke() {
                // The bound comes from spaces.value at call time, so the last element, or any
                // index on an empty list, starts no coroutine.
                if (index < spaces.value.lastIndex) {
                    scope.launch {
                        // After removeAt, every later element has shifted left, so inserting at
                        // index + 1 lands one step further on. For example, index 1 in [A, B, C]
                        // gives [A, C] and then [A, C, B].
                        val next = spaces.value.toMutableList().apply {
                            val item = removeAt(index)
                            add(index + 1, item)
                        }
                        persist(saving, graph, settingsPath, spaces, message, next, "تم تعديل ترتيب المساحات الإعلانية.")
                    }
                }
            }
        }
