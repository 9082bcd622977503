/*
 * Builds and saves a subscriber's plan from the edited form values, then returns an Arabic
 * confirmation that names the company. The plan keeps "Catalog.2000" whenever the old plan had it
 * or any module is chosen.
 */
package com.pelbevex.erp.feature.platform

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.PlatformSubscriber
import com.pelbevex.erp.data.PlatformSubscribers
import com.pelbevex.erp.data.SubscriberPlan

internal suspend fun saveSubscriptionPlan(plan0: SubscriberPlan, modules: SnapshotStateList<String>, graph: AppGraph, subscriber: PlatformSubscriber, statusState: MutableState<String>, planNameState: MutableState<String>, usersState: MutableState<String>, endDateState: MutableState<String>): String {
    // Case-insensitive substring test on the stored module string, so "catalog.2000,Sales" counts.
    val includePlatform = plan0.allowedModules.contains("Catalog.2000", true) || modules.isNotEmpty()
    // Drops every casing of the entry and appends the canonical form once.
    // ["Sales","catalog.2000"] becomes ["Sales","Catalog.2000"].
    val allowed = (modules.filterNot { it.equals("Catalog.2000", true) } + if (includePlatform) listOf("Catalog.2000") else emptyList()).distinct()
    // Users text "abc" keeps the old count, "0" becomes 1 and "50000" becomes 10000. No selected
    // modules saves "" even when includePlatform is true.
    PlatformSubscribers.savePlan(api = graph.apiClient, tenantId = subscriber.tenantId, plan = plan0.copy(status = statusState.value, plan = planNameState.value.trim(), allowedUsers = usersState.value.toIntOrNull()?.coerceIn(1, 10_000) ?: plan0.allowedUsers, allowedModules = if (modules.isEmpty()) "" else allowed.joinToString(","), endDate = endDateState.value))
    return "حُفظ اشتراك ${subscriber.companyName}."
}
