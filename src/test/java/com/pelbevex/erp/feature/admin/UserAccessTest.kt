/*
 * Checks user management against the server reached through StandIn. The owner creates a user from
 * the Cashier role preset with createUserEffect, reloadUsers fetches the list, and
 * updateUserEffect deactivates the user. The effects report through mutable states (the user list,
 * error, message and the user being edited), which the assertions read.
 */
package com.pelbevex.erp.feature.admin

import androidx.compose.runtime.mutableStateOf
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.ManagedUser
import com.pelbevex.erp.data.NewManagedUser
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.stubs.backend.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The owner adds a user with a role preset, then suspends them, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UserAccessTest {
    private val standIn = StandIn()

    @After fun stop() = standIn.stop()

    @Test
    fun addUserWithPresetThenSuspend() = runBlocking {
        standIn.signUp("owner@acme.example")
        val graph = AppGraph(standIn.context)
        val users = mutableStateOf<List<ManagedUser>>(emptyList())
        val error = mutableStateOf<String?>(null)
        val message = mutableStateOf<String?>(null)
        // first throws if rolePresets has no Cashier preset.
        val cashier = rolePresets.first { it.role == "Cashier" }
        // The new user takes both the role and the permissions of the preset.
        val request = NewManagedUser("Sami", "sami@acme.example", "secret-pass-22", null, listOf(cashier.role), cashier.permissions)
        createUserEffect(mutableStateOf(false), error, graph, request, users, message, mutableStateOf(true))
        // A null error means the server accepted the new user.
        assertNull(error.value)

        reloadUsers(mutableStateOf(true), error, graph, mutableStateOf<AuthUser?>(null), users)
        val sami = users.value.single { it.email == "sami@acme.example" }
        // The stored permissions must match the preset exactly.
        assertEquals(cashier.permissions, sami.permissions)

        // editing starts on the user, as when the edit form is open.
        val editing = mutableStateOf<ManagedUser?>(sami)
        updateUserEffect(sami.copy(active = false), mutableStateOf(null), error, graph, users, message, editing)
        // The update changes the user's entry in the list, and the list now shows the user
        // inactive.
        assertFalse(users.value.single { it.id == sami.id }.active)
        // A successful update clears editing, which closes the form.
        assertNull(editing.value)
    }
}
