/*
 * Phases that an in-flight StoreAppInstall reports for a build, download or install.
 */
package com.pelbevex.erp.feature.apps

enum class StoreAppPhase { Queued, Building, Downloading, Installing }
