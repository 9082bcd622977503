package com.pelbevex.erp.data

/** «N إجراءات سريعة للنشاط». */
suspend fun actionsLabel(activity: BusinessActivity): String =
    if (activity.actions.isEmpty()) "الإجراءات المعتادة"
    else "${activity.actions.size} إجراءات سريعة للنشاط"
