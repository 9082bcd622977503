/*
 * Keeps one chat per key for the life of the process, and all chats share a single main-thread
 * coroutine scope.
 */
package com.pelbevex.storefront.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

// نطاق بعمر التطبيق، ومحادثات مفهرسة بمفتاح تُنشأ عند أول طلب لمفتاحها.
internal object AiModeChats {
    /**
     * The SupervisorJob stops one failed child coroutine from cancelling the others.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val all = HashMap<String, AiModeChat>()

    fun of(key: String) = all.getOrPut(key) { AiModeChat() }
}
