/*
 * Holds the current subscription in Compose state and decides whether a portal section or feature
 * is open. With no subscription or an empty module list, everything stays unlocked, and sections
 * found in neither collection are allowed by default.
 */
package com.pelbevex.erp.data

import androidx.compose.runtime.mutableStateOf

object CompanySubscription {
    val current = mutableStateOf<CompanySubscriptionInfo?>(null)
    /**
     * An allowedModules entry equal to this, ignoring case, turns on gating for the stage2000
     * sections.
     */
    private const val CATALOG_MARKER = "Catalog.2000"
    // أقسام البوّابة المحكومة ← اسم الوحدة في Catalog.XX. غيرها لا تُقفل أبدًا.
    private val governed = mapOf(
        "Dashboard" to "Dashboard",
        "Accounting" to "Accounting",
        "FinancialManagement" to "FinancialManagement",
        "Sales" to "Sales",
        "Purchases" to "Purchases",
        "Inventory" to "Inventory",
        "Users" to "Users",
        "HumanResources" to "HR",
        "Projects" to "Projects",
        "Manufacturing" to "Manufacturing",
        "OnlineStore" to "OnlineStore",
        "Excel" to "Excel",
        "Templates" to "Templates",
        "Library" to "Library",
        "SmartAssistant" to "SmartAssistant"
    )
    // كتالوج 2000: اسم القسم = معرف الوحدة (محكوم فقط حين يحمل خادم الشركة Catalog.2000).
    private val stage2000 = setOf(
        "Marketing", "Sustainability",
        "AdministrativeTools", "Design", "RealEstate", "Medical", "Meetings", "Advisory",
        "Trade", "Feasibility", "Franchise", "Universities", "Workforce", "Ideas", "GeoCommerce"
    )

    fun apply(info: CompanySubscriptionInfo?) { current.value = info }

    fun allowsSection(sectionKey: String): Boolean {
        val info = current.value ?: return true // لا جلسة بعد ← لا تقفل
        if (sectionKey == "Dashboard") return true
        if (info.allowedModules.isEmpty()) return true // خادم بلا allowedModules ← شركة تامة
        val catalog2000 = info.allowedModules.any { it.equals(CATALOG_MARKER, true) }
        // HumanResources is checked against HR. Marketing is checked as itself only when the
        // marker is present; otherwise it falls through to allowed.
        val module = governed[sectionKey]
            ?: stage2000.takeIf { sectionKey in it && catalog2000 }?.let { sectionKey }
            ?: return true // قسم غير محكوم (لا يقابل وحدة) ← افتراضيًا مسموح
        // Matching ignores case, so an entry of hr grants HumanResources.
        return info.allowedModules.any { it.equals(module, true) }
    }

    fun allowsFeature(featureKey: String): Boolean {
        val info = current.value ?: return true
        // A feature is open unless it is listed in disabledFeatures; allowedFeatures is not
        // consulted.
        return info.disabledFeatures.none { it.equals(featureKey, true) }
    }

    /**
     * Includes the stage2000 sections even when no marker is present.
     */
    fun getGovernedSections(): Set<String> = governed.keys + stage2000
}
