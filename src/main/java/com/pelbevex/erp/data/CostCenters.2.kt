package com.pelbevex.erp.data

/** أنواع مراكز التكلفة الشائعة. */
val CostCenterKinds = listOf("إدارة", "فرع", "قسم بيع", "خط إنتاج", "مشروع", "خدمة مساندة")
