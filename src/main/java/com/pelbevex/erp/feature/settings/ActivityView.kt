/*
 * Sealed screen states for the company-activity settings flow: the activity list, a preview of one
 * activity, and a finished state that carries that activity with its profile steps.
 */
package com.pelbevex.erp.feature.settings

import com.pelbevex.erp.data.BusinessActivity
import com.pelbevex.erp.data.BusinessProfile

internal sealed interface ActivityView {
    /** قائمة الأنشطة. */
    data object List : ActivityView
    /** معاينة نشاط. */
    data class Preview(val activity: BusinessActivity) : ActivityView
    /** اكتمال: النشاط وخطواته. */
    data class Done(val activity: BusinessActivity, val steps: kotlin.collections.List<BusinessProfile.Step>) : ActivityView
}
