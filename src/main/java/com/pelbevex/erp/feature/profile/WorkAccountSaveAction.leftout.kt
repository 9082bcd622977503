/*
 * Left out (p8b-mail): WorkAccountSaveAction.kt, verbatim. It wraps workAccountSave, the save of a
 * work account's name, state, branch, role, permissions and work profile; no file, server call in
 * notes/servers.md or stand-in route names that save (the mail calls for one account are only
 * accounts/{id}/password and /signout), and nothing creates this action. WorkAccountPage.kt runs
 * those two calls; the work profile is saved as a template (SaveWorkAccountTemplate.kt).
 */
package com.pelbevex.erp.feature.profile

// /*
//  * Wraps workAccountSave as a function object, so one () -> Unit can be handed out as a save
//  * handler. Construction captures the coroutine scope, every form field's MutableState, the graph,
//  * the account id, the onChanged callback and the data and problem states. Each invoke passes those
//  * same references on. Because only the state holders are captured, each save reads whatever values
//  * the fields hold when it is invoked.
//  */
// package com.pelbevex.erp.feature.profile
//
// import com.pelbevex.erp.core.AppGraph
// import kotlinx.coroutines.CoroutineScope
// import org.json.JSONObject
//
// private class WorkAccountSaveAction(private val scope: CoroutineScope, private val busy: androidx.compose.runtime.MutableState<Boolean>, private val saved: androidx.compose.runtime.MutableState<String>, private val name: androidx.compose.runtime.MutableState<String>, private val active: androidx.compose.runtime.MutableState<Boolean>, private val branch: androidx.compose.runtime.MutableState<String>, private val role: androidx.compose.runtime.MutableState<String>, private val granted: androidx.compose.runtime.MutableState<Set<String>>, private val title: androidx.compose.runtime.MutableState<String>, private val duties: androidx.compose.runtime.MutableState<String>, private val readOnly: androidx.compose.runtime.MutableState<Boolean>, private val allSections: androidx.compose.runtime.MutableState<Boolean>, private val sections: androidx.compose.runtime.MutableState<Set<String>>, private val start: androidx.compose.runtime.MutableState<String>, private val days: androidx.compose.runtime.MutableState<Set<Int>>, private val from: androidx.compose.runtime.MutableState<String>, private val to: androidx.compose.runtime.MutableState<String>, private val until: androidx.compose.runtime.MutableState<String>, private val apps: androidx.compose.runtime.MutableState<Set<String>>, private val employeeNo: androidx.compose.runtime.MutableState<String>, private val note: androidx.compose.runtime.MutableState<String>, private val graph: AppGraph, private val id: String, private val onChanged: () -> Unit, private val data: androidx.compose.runtime.MutableState<JSONObject?>, private val problem: androidx.compose.runtime.MutableState<String?>) : () -> Unit {
//     // Many parameters share the type MutableState<String>, so swapping two of them still compiles.
//     // The order must match workAccountSave's parameter list exactly, or fields would be sent under
//     // the wrong keys.
//     override fun invoke() = workAccountSave(scope, busy, saved, name, active, branch, role, granted, title, duties, readOnly, allSections, sections, start, days, from, to, until, apps, employeeNo, note, graph, id, onChanged, data, problem)
// }
