package com.pelbevex.erp.data

/** «N قسمًا أساسيًا • M تطبيقات». */
suspend fun primaryAppsSummary(activity: BusinessActivity): String =
    "${activity.primary.size} قسمًا أساسيًا • ${activity.apps.size} تطبيقات"
