package com.pelbevex.erp.feature.auth

/** يُرمى عندما يختار المستخدم حسابه من قائمة حسابات Google لكن الدخول لا يكتمل. */
class GoogleSheetUnfinished : Exception(
    "اخترت حسابك، لكن Google لم يُكمل الدخول من قائمة الحسابات على هذا الجوال. تابع عبر صفحة Google.",
)
