/*
 * Saves the chosen activity either on this device only or to the company profile, and returns a
 * status text. After a company-wide save, it writes the activity and setBy that the server echoes
 * into shared refs, which CompanyActivityCheck later reads.
 */
package com.pelbevex.erp.data

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.core.network.ApiException
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

internal class SaveCompanyActivity(
    private val forCompany: Boolean,
    private val activity: BusinessActivity,
    private val hidden: Set<String>,
    private val showAll: Boolean,
    private val graph: AppGraph,
    private val savedForCompany: Ref.BooleanRef,
    private val setBy: Ref.ObjectRef<String>
) : suspend () -> String {
    override suspend fun invoke(): String {
        if (!forCompany) return "على هذا الجهاز وحده"
        val body = JSONObject().put("activity", activity.key).put("hidden", JSONArray(hidden.toList())).put("showAll", showAll)
        return try {
            val r = graph.apiClient.post("/api/v1/company/profile", body).body
            // True only if the server echoes the same key; an absent field yields an empty string,
            // hence false.
            savedForCompany.element = r.optString("activity") == activity.key
            setBy.element = r.optString("setBy")
            "لكل أجهزة الشركة"
        } catch (error: ApiException) {
            // Only a 403 falls back to a device-only message; other API errors propagate.
            if (error.statusCode == 403) "تغيير نشاط الشركة لمديرها؛ خُصّص هذا الجهاز وحده" else throw error
        }
    }
}
