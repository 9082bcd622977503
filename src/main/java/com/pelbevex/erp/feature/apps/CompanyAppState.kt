/*
 * Builds one app's card text from its installed version, installed name and server version; the
 * update flag outranks the installed state in both the button label and the version line.
 */
package com.pelbevex.erp.feature.apps

/**
 * حالة تطبيق واحد:
 * installedCode = null → غير مثبّت، وإلا الإصدار المثبّت.
 */
class CompanyAppState(
    val installedCode: Long?,
    val installedName: String,
    val serverName: String,
    val update: Boolean,
) {
    val installed get() = installedCode != null
    val buttonText get() = when {
        update -> "تحديث"
        installed -> "فتح"
        else -> "تثبيت"
    }
    val versionLine: String
        get() = when {
            update -> "تحديث متاح • ${serverName.ifBlank { "نسخة جديدة" }}"
            // Adds the installed name after a separator only when it is non-blank.
            installed -> "مثبّت" + (installedName.takeIf { it.isNotBlank() }?.let { " • $it" } ?: "")
            serverName.isNotBlank() -> "الإصدار $serverName"
            else -> ""
        }
}
