/*
 * Keeps one chat's state in Compose snapshot state, so any UI that reads these fields recomposes
 * when they change.
 */
package com.pelbevex.storefront.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// حالة محادثة واحدة: رسائلها وجلساتها المحفوظة ومعرّف الجلسة الحالية وحالة الانشغال.
internal class AiModeChat {
    val messages = mutableStateListOf<AiModeMessage>()
    val sessions = mutableStateListOf<AiModeSession>()
    /**
     * Starts as the creation time in milliseconds.
     */
    var sessionId by mutableLongStateOf(System.currentTimeMillis())
    var busy by mutableStateOf(false)
}
