/*
 * Checks that openRouteKey turns string route keys into Screen values and that pelbevexAppBack
 * steps back through the stack those calls build. Every call in a test writes to the same
 * AppState, so each assertion depends on the opens before it. The subscription test applies a
 * CompanySubscriptionInfo through the shared CompanySubscription object, and the @After reset
 * clears it so the next test starts without it.
 */
package com.pelbevex.erp.ui

import androidx.compose.runtime.mutableStateOf
import com.pelbevex.erp.data.CompanySubscription
import com.pelbevex.erp.data.CompanySubscriptionInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Route keys open their screens; the subscription gate blocks a closed section. */
class OpenRouteKeyTest {
    /**
     * Starts on Home with a stack of just [Home], and each open call below changes this same
     * state.
     */
    private val state = mutableStateOf(AppState(Screen.Home, null, listOf(Screen.Home)))
    private val handoff = mutableStateOf<Screen?>(null)
    private val subscriptionNotice = mutableStateOf(false)
    private val workNotice = mutableStateOf(false)

    /**
     * Returns whatever screen the state holds after the call, so a key that is refused gives back
     * the screen that was already open.
     */
    private fun open(key: String): Screen {
        openRouteKey(subscriptionNotice, workNotice, state, handoff, key)
        return state.value.screen
    }

    @After fun reset() = CompanySubscription.apply(null)

    @Test
    fun routeKeysOpenTheirScreensAndBackReturns() {
        assertEquals(Screen.Dashboard, open("Dashboard"))
        assertEquals(Screen.ModuleHub("Marketing"), open("Marketing"))
        assertEquals(Screen.Decisions("Ahp"), open("DecAhp"))
        assertEquals(Screen.EngineOpen("a:b"), open("Engine:a:b"))
        assertEquals(Screen.Governance("Country:YE"), open("GovCountry:YE"))
        // A key with no match still opens something: Screen.Module with the key passed through
        // unchanged.
        assertEquals(Screen.Module("NoSuchKey"), open("NoSuchKey"))
        assertEquals(Screen.Home, open("Home"))
        // Home is reached from a stack of seven entries, and the stack that remains is only
        // [Home].
        assertEquals(listOf(Screen.Home), state.value.stack)
        open("Reports"); open("Notifications"); open("Parity")
        // Reports, Notifications and Parity are pushed in order, so one back step pops Parity and
        // leaves the stack as [Home, Reports, Notifications].
        pelbevexAppBack(state, handoff)
        assertEquals(Screen.Notifications, state.value.screen)
        assertEquals(listOf(Screen.Home, Screen.Reports, Screen.Notifications), state.value.stack)
    }

    @Test
    fun aSectionOutsideTheSubscriptionRaisesTheNoticeAndStays() {
        // The only section set that is not empty holds "Sales", so a Sales route opens and a
        // Purchases route does not.
        CompanySubscription.apply(CompanySubscriptionInfo("Active", "Basic", 3, setOf("Sales"), emptySet(), emptySet(), null))
        assertEquals(Screen.SalesInvoices, open("SalesInvoices"))
        assertFalse(subscriptionNotice.value)
        assertEquals(Screen.SalesInvoices, open("PurchaseEntry"))   // a Purchases route: blocked
        assertTrue(subscriptionNotice.value)
    }
}
