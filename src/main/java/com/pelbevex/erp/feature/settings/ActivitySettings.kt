package com.pelbevex.erp.feature.settings

// Labels of the setup steps, in order.
private val engineSteps = listOf("قراءة النشاط", "ترتيب الأقسام", "ضبط الصفحة الرئيسية", "ربط تطبيقات الشركة", "تجهيز دليل الحسابات", "حفظ التخصيص", "التحقق")
