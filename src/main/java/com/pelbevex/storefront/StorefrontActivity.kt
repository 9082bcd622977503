/*
 * The storefront's start: builds the host settings (store slug or tenant, application id and API
 * address) from the launching intent's extras, else from the saved "storefront_host" settings, and
 * shows the root screen.
 */
package com.pelbevex.storefront

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.pelbevex.storefront.ui.StorefrontHostConfig
import com.pelbevex.storefront.ui.StorefrontRoot

class StorefrontActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val saved = getSharedPreferences(SETTINGS, MODE_PRIVATE)
        fun setting(key: String, default: String = "") = intent.getStringExtra(key) ?: saved.getString(key, null) ?: default
        val config = StorefrontHostConfig(
            defaultStoreSlug = setting(STORE_SLUG),
            tenantId = setting(TENANT_ID),
            defaultApiUrl = setting(API_URL, StorefrontHostConfig().defaultApiUrl),
            applicationId = setting(APPLICATION_ID),
            intent = intent,
            onExit = ::finish,
        )
        setContent { StorefrontRoot(config) }
    }

    companion object {
        const val SETTINGS = "storefront_host"
        const val STORE_SLUG = "store_slug"
        const val TENANT_ID = "tenant_id"
        const val API_URL = "api_url"
        const val APPLICATION_ID = "application_id"
    }
}
