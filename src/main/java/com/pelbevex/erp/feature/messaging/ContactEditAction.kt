/*
 * Returns a click handler that puts the given contact triple into the editing state.
 */
package com.pelbevex.erp.feature.messaging

internal fun contactEditAction(p:Triple<String,String,String>,editing:androidx.compose.runtime.MutableState<Triple<String,String,String>>):()->Unit = {editing.value=p}
