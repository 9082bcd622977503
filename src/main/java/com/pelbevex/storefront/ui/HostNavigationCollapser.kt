/*
 * Collapses the host navigation by clearing its expanded flag.
 */
package com.pelbevex.storefront.ui

import androidx.compose.runtime.MutableState

internal fun collapseHostNavigation(hostNavigationExpanded: MutableState<Boolean>) {
    hostNavigationExpanded.value = false
}
