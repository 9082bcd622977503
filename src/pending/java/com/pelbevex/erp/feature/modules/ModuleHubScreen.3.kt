package com.pelbevex.erp.feature.modules

import com.pelbevex.erp.data.CompanySubscription
import com.pelbevex.erp.data.WorkProfile
import com.pelbevex.erp.domain.ModuleCatalog

/**
 * Returns the catalog's ar text for the module whose key matches, or the key itself when no module
 * matches.
 */
private fun moduleTitle(key: String): String =
    ModuleCatalog.all.firstOrNull { it.key == key }?.ar ?: key

/**
 * Whether the current company subscription allows the given route. Without a subscription every
 * route is allowed.
 */
fun routeAllowedBySubscription(routeKey: String): Boolean {
    if (CompanySubscription.current.value == null) return true
    if (routeKey in setOf("Home", "Dashboard", "Profile", "Settings")) return true
    // POS routes require the POS management feature.
    if (routeKey in setOf("PointOfSale", "PaymentDevices", "PosDiscountTax")
        && !CompanySubscription.allowsFeature("Client.PosManagement")
    ) return false
    if (routeKey == "RealtimeVoice" && !CompanySubscription.allowsFeature("Client.Feature.VoiceAssistant")) return false
    val governed = CompanySubscription.governedSections
    // Sections that are closed by the subscription and contain the route.
    val closedBy = governed.filter { section ->
        !CompanySubscription.allowsSection(section) && routeAllowedBySubscriptionInSection(routeKey, section)
    }
    // A route that no closed section contains stays open.
    if (closedBy.isEmpty()) return true
    // A route in a closed section stays open if an open section also contains it; for example, a
    // route listed under closed section A and open section B is allowed.
    return governed.any { section ->
        CompanySubscription.allowsSection(section) && routeAllowedBySubscriptionInSection(routeKey, section)
    }
}

/**
 * A route belongs to a section when it is the section key itself or one of that section's hub
 * entries.
 */
private fun routeAllowedBySubscriptionInSection(routeKey: String, section: String): Boolean =
    routeKey == section || moduleHubRouteEntries(section).any { it.routeKey == routeKey }

/**
 * Whether the selected work profile allows the given route. Without selected sections every route
 * is allowed.
 */
fun routeAllowedByWork(routeKey: String): Boolean {
    val sections = WorkProfile.sections()
    if (sections.isEmpty() || routeKey in WorkProfile.always || routeKey in sections) return true
    val moduleKeys = ModuleCatalog.all.map { it.key }
    // A module key that is not among the selected sections is blocked outright.
    if (routeKey in moduleKeys) return false
    val owningModules = moduleKeys.filter { module ->
        moduleHubRouteEntries(module).any { it.routeKey == routeKey }
    }
    // A route that no module lists is allowed, and a shared route is allowed if any module that
    // lists it is selected.
    return owningModules.none() || owningModules.any { it in sections }
}
/**
 * Rebuilds each hub action of the module as a drawer action, carrying the subtitle over as the
 * description.
 */
fun moduleHubRouteEntries(key: String): List<ModuleDrawerAction> =
    hubActions(key).map { action ->
        ModuleDrawerAction(
            title = action.title,
            routeKey = action.routeKey,
            icon = action.icon,
            description = action.subtitle,
            tile = action.tile,
        )
    }
