/*
 * Wraps a location request as a () -> Unit callback that passes a permission launcher, a scope and
 * a set of state holders to requestLocation.
 */
package com.pelbevex.storefront.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The launcher's type takes an array of permission names and returns a map from each name to a
 * Boolean result.
 */
private class RequestLocationAction(
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val scope: CoroutineScope,
    private val locatingState: MutableState<Boolean>,
    private val locationMessageState: MutableState<String>,
    private val latitudeState: MutableState<Double>,
    private val longitudeState: MutableState<Double>,
    private val countryState: MutableState<String>,
    private val cityState: MutableState<String>,
    private val streetState: MutableState<String>,
    private val districtState: MutableState<String>,
    private val postalCodeState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Arguments are positional, so their order must match requestLocation's parameters; the
        // several String states would still compile if swapped.
        requestLocation(
            context,
            permissionLauncher,
            scope,
            locatingState,
            locationMessageState,
            latitudeState,
            longitudeState,
            countryState,
            cityState,
            streetState,
            districtState,
            postalCodeState,
        )
    }
}
