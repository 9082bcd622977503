/*
 * Holds an open flag as Compose state. Only open and close can change it, and composables that
 * read it recompose.
 */
package com.pelbevex.erp.feature.home

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class QuickProductCreateController {
    var isOpen by mutableStateOf(false)
        private set

    fun open() {
        if (!isOpen) isOpen = true
    }

    fun close() {
        isOpen = false
    }
}
