/*
 * Enumerates the settings pages, each with a fixed Arabic title. Main is the root page and the
 * others are its sections.
 */
package com.pelbevex.erp.feature.settings

enum class SettingsPage(val title: String) {
    Main(title = "الإعدادات"),
    General(title = "عام"),
    Notifications(title = "الإشعارات"),
    Sound(title = "الصوت"),
    Safety(title = "الحماية والخصوصية"),
    Security(title = "الأمان وتسجيل الدخول"),
    Remote(title = "التحكم عن بُعد"),
    Storage(title = "التخزين والنسخ الاحتياطي"),
    Data(title = "البيانات والمزامنة"),
    Bug(title = "الإبلاغ عن مشكلة"),
    /**
     * The semicolon closes the entry list. Declaration order sets each entry's ordinal.
     */
    Activity(title = "نشاط الشركة");
}
