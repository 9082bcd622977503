/*
 * Confirms a company-wide save by re-reading the server profile. It relies on the savedForCompany
 * flag set by SaveCompanyActivity, and makes no request when that flag is false.
 */
package com.pelbevex.erp.data

import com.pelbevex.erp.core.AppGraph
import kotlin.jvm.internal.Ref

internal class CompanyActivityCheck(
    private val savedForCompany: Ref.BooleanRef,
    private val graph: AppGraph,
    private val activity: BusinessActivity
) : suspend () -> String {
    override suspend fun invoke(): String {
        if (!savedForCompany.element) return "محفوظ على هذا الجهاز"
        val response = graph.apiClient.get("/api/v1/company/profile")
        return if (response.body.optString("activity") == activity.key) "الشركة كلها على «${activity.title}»" else "لم يتطابق ما حُفظ؛ أعد المحاولة"
    }
}
