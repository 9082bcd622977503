/*
 * Holds the current AppState in one Compose MutableState, starting from the given value or
 * AppState's default.
 */
package com.pelbevex.erp.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class PelbevexNavigationState(
    initial: AppState = AppState(),
) {
    val current: MutableState<AppState> = mutableStateOf(initial)
}
