/*
 * Checks how CompanyAppState picks the card's button label and version line. A pending update
 * outranks an installed copy, and an installed copy outranks no install.
 */
package com.pelbevex.erp.feature.apps

import org.junit.Assert.assertEquals
import org.junit.Test

/** A company app's card offers update before open, and open before install. */
class CompanyAppStateTest {
    @Test
    fun updateOutranksInstalledWhichOutranksInstall() {
        val update = CompanyAppState(installedCode = 10, installedName = "1.0.10", serverName = "1.0.12", update = true)
        assertEquals("تحديث" to "تحديث متاح • 1.0.12", update.buttonText to update.versionLine)

        val installed = CompanyAppState(installedCode = 12, installedName = "1.0.12", serverName = "1.0.12", update = false)
        assertEquals("فتح" to "مثبّت • 1.0.12", installed.buttonText to installed.versionLine)

        // A null installedCode with empty names marks the app as absent, and the version line is
        // then empty.
        val absent = CompanyAppState(installedCode = null, installedName = "", serverName = "", update = false)
        assertEquals("تثبيت" to "", absent.buttonText to absent.versionLine)
    }
}
