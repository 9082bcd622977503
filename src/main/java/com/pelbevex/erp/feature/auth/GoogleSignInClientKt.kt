/*
 * Walks a Context's wrapper chain to the Activity it wraps, returning null when there is none.
 */
@file:JvmName("GoogleSignInClientKt")

package com.pelbevex.erp.feature.auth

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

internal fun Context.findActivity(): Activity? {
    var current = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return current as? Activity
}
