/*
 * Holds the current screen, the signed-in user and the screen history stack.
 */
package com.pelbevex.erp.ui

import com.pelbevex.erp.data.model.AuthUser

data class AppState(val screen: Screen = Screen.Splash, val user: AuthUser? = null, val stack: List<Screen> = listOf(Screen.Splash))
