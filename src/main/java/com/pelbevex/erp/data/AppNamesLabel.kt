package com.pelbevex.erp.data

/** أسماء تطبيقات النشاط مفصولة بفواصل. */
suspend fun appNamesLabel(activity: BusinessActivity): String =
    activity.apps.mapNotNull { BusinessProfile.appNames[it] }.joinToString("، ")
