/*
 * Each private function turns a user action into one call to navigate. It forwards the caller's
 * two shared MutableState holders, the current screen state and the navigation handoff, together
 * with a fixed or argument-built Screen value. None of them reads or alters those holders
 * directly, and navigate is the only place they are touched here. openAppOrRoute36 is the one
 * branch point: keys prefixed with app: first store the remaining id in AppUpdates.openSheet and
 * then go to the company apps screen, while every other key is handed on to openRouteKey with the
 * two blocked-notice states. Several screens are reachable through more than one of these
 * functions, which behave identically.
 */
package com.pelbevex.erp.ui

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.feature.apps.AppUpdates

// Small navigation callbacks that open one screen each, and the handler that routes app keys.
private fun openOnlineStoreHub14(state: MutableState<Any?>, navigationHandoff: MutableState<Any?>) {
    // Builds the hub screen from a literal module name, and openOnlineStoreHub63 uses the same
    // literal, so a rename must change both.
    navigate(state, navigationHandoff, Screen.ModuleHub("OnlineStore"))
}

private fun openUserAccess23(state: MutableState<Any?>, navigationHandoff: MutableState<Any?>) {
    navigate(state, navigationHandoff, Screen.UserAccess)
}

private fun openAppLockSettings24(state: MutableState<Any?>, navigationHandoff: MutableState<Any?>) {
    navigate(state, navigationHandoff, Screen.AppLockSettings)
}

private fun openSyncCenter25(state: MutableState<Any?>, navigationHandoff: MutableState<Any?>) {
    navigate(state, navigationHandoff, Screen.SyncCenter)
}

private fun openBackups26(state: MutableState<Any?>, navigationHandoff: MutableState<Any?>) {
    navigate(state, navigationHandoff, Screen.Backups)
}

private fun openLanguageInput27(state: MutableState<Any?>, navigationHandoff: MutableState<Any?>) {
    navigate(state, navigationHandoff, Screen.LanguageInput)
}

private fun openSubscriptionCenter28(state: MutableState<Any?>, navigationHandoff: MutableState<Any?>) {
    // Subscription and approvals share the PlatformCenter screen type and differ only in the
    // string passed to it.
    navigate(state, navigationHandoff, Screen.PlatformCenter("Subscription"))
}

private fun openApprovalsCenter29(state: MutableState<Any?>, navigationHandoff: MutableState<Any?>) {
    navigate(state, navigationHandoff, Screen.PlatformCenter("Approvals"))
}

private fun openPaymentDevices30(state: MutableState<Any?>, navigationHandoff: MutableState<Any?>) {
    navigate(state, navigationHandoff, Screen.PaymentDevices)
}

private fun openPosPolicy31(state: MutableState<Any?>, navigationHandoff: MutableState<Any?>) {
    navigate(state, navigationHandoff, Screen.PosPolicy)
}

private fun openOnlineStoreSettings32(state: MutableState<Any?>, navigationHandoff: MutableState<Any?>) {
    navigate(state, navigationHandoff, Screen.OnlineStoreSettings)
}

private fun openStorePlatformAdmin33(state: MutableState<Any?>, navigationHandoff: MutableState<Any?>) {
    navigate(state, navigationHandoff, Screen.StorePlatformAdmin)
}

private fun openParity34(state: MutableState<Any?>, navigationHandoff: MutableState<Any?>) {
    navigate(state, navigationHandoff, Screen.Parity)
}

private fun openAbout35(state: MutableState<Any?>, navigationHandoff: MutableState<Any?>) {
    navigate(state, navigationHandoff, Screen.About)
}

/**
 * key is either an app: prefixed id or a route key for openRouteKey, and the two notice states are
 * used only on the route path.
 */
private fun openAppOrRoute36(
    state: MutableState<Any?>,
    navigationHandoff: MutableState<Any?>,
    subscriptionBlockedNotice: MutableState<Any?>,
    workBlockedNotice: MutableState<Any?>,
    key: String
) {
    if (key.startsWith("app:")) {
        // removePrefix strips one leading app:, so app:crm stores crm, app:app:crm stores app:crm,
        // and a bare app: stores an empty string. The value is written before navigate runs, so it
        // is already set when the screen changes.
        AppUpdates.openSheet.value = key.removePrefix("app:")
        navigate(state, navigationHandoff, Screen.CompanyApps)
    } else {
        // openRouteKey takes the notice states first, then state and navigationHandoff, which is
        // not the order of this function's own parameters.
        openRouteKey(subscriptionBlockedNotice, workBlockedNotice, state, navigationHandoff, key)
    }
}

private fun openMedicalOrMeetings44(state: MutableState<Any?>, navigationHandoff: MutableState<Any?>, it: String) {
    // This is an exact, case-sensitive match: only Meetings opens the meetings screen, while
    // meetings, an empty string or any other value becomes Medical with that value.
    if (it == "Meetings") {
        navigate(state, navigationHandoff, Screen.Meetings)
    } else {
        navigate(state, navigationHandoff, Screen.Medical(it))
    }
}

/**
 * The page string is passed through as given, so whatever it holds becomes the RealEstatePage
 * argument.
 */
private fun openRealEstatePage46(state: MutableState<Any?>, navigationHandoff: MutableState<Any?>, it: String) {
    navigate(state, navigationHandoff, Screen.RealEstatePage(it))
}

private fun openStoreAdminPage48(state: MutableState<Any?>, navigationHandoff: MutableState<Any?>, it: String) {
    navigate(state, navigationHandoff, Screen.StoreAdminPage(it))
}

private fun openOnlineStoreHub63(state: MutableState<Any?>, navigationHandoff: MutableState<Any?>) {
    navigate(state, navigationHandoff, Screen.ModuleHub("OnlineStore"))
}

private fun openAppLockSettings64(state: MutableState<Any?>, navigationHandoff: MutableState<Any?>) {
    navigate(state, navigationHandoff, Screen.AppLockSettings)
}

private fun openAbout65(state: MutableState<Any?>, navigationHandoff: MutableState<Any?>) {
    navigate(state, navigationHandoff, Screen.About)
}

private fun openContactCompany67(state: MutableState<Any?>, navigationHandoff: MutableState<Any?>) {
    navigate(state, navigationHandoff, Screen.ContactCompany)
}

private fun openSupportTickets74(state: MutableState<Any?>, navigationHandoff: MutableState<Any?>) {
    navigate(state, navigationHandoff, Screen.SupportTickets)
}

private fun openTransport78(state: MutableState<Any?>, navigationHandoff: MutableState<Any?>) {
    navigate(state, navigationHandoff, Screen.Transport)
}

/**
 * openCustomers81 and openCustomers87, like the two Products openers, produce identical navigate
 * calls.
 */
private fun openCustomers81(state: MutableState<Any?>, navigationHandoff: MutableState<Any?>) {
    navigate(state, navigationHandoff, Screen.Customers)
}

private fun openProducts82(state: MutableState<Any?>, navigationHandoff: MutableState<Any?>) {
    navigate(state, navigationHandoff, Screen.Products)
}

private fun openSalesQuotations83(state: MutableState<Any?>, navigationHandoff: MutableState<Any?>) {
    // Commercial documents are selected by the literal SalesQuotations string rather than by a
    // dedicated screen object.
    navigate(state, navigationHandoff, Screen.CommercialDocuments("SalesQuotations"))
}

private fun openCustomers87(state: MutableState<Any?>, navigationHandoff: MutableState<Any?>) {
    navigate(state, navigationHandoff, Screen.Customers)
}

private fun openProducts88(state: MutableState<Any?>, navigationHandoff: MutableState<Any?>) {
    navigate(state, navigationHandoff, Screen.Products)
}

private fun openPosPolicy89(state: MutableState<Any?>, navigationHandoff: MutableState<Any?>) {
    navigate(state, navigationHandoff, Screen.PosPolicy)
}

private fun openPaymentDevices90(state: MutableState<Any?>, navigationHandoff: MutableState<Any?>) {
    navigate(state, navigationHandoff, Screen.PaymentDevices)
}

private fun openContactCompany100(state: MutableState<Any?>, navigationHandoff: MutableState<Any?>) {
    // This makes the same navigate call as openContactCompany67.
    navigate(state, navigationHandoff, Screen.ContactCompany)
}
