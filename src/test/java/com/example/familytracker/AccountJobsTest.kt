/*
 * Robolectric tests of AppViewModel's account flows: register, password and Google login, session
 * restore at start, logout and account deletion. Each test starts with empty tables and no stored
 * session, drives the ViewModel and polls its flows with Backend.await. It then checks the flows,
 * the rows and the preferences that are left behind.
 */
package com.example.familytracker

import com.example.familytracker.Backend.await
import com.example.familytracker.Backend.started
import com.example.familytracker.Backend.prefs
import com.example.familytracker.Backend.storeSession
import com.example.familytracker.Backend.signedIn
import com.example.familytracker.Backend.sql
import com.example.familytracker.Backend.user
import com.example.familytracker.network.AuthUser
import com.example.familytracker.ui.AppViewModel
import com.example.familytracker.ui.AuthState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    @After fun tearDown() = Backend.clearSession()

    @Before fun setUp() = Backend.reset()

    /**
     * Casts without a check, so it throws unless the state is Authenticated at that moment.
     */
    private fun signedInUser(vm: AppViewModel) = (vm.authState.value as AuthState.Authenticated).user

    @Test fun registerSignsInANewUserAndRefusesAKnownEmail() {
        val vm = started()
        // The name is padded and the email is mixed-case, so the assertion below expects register
        // to trim the name and lowercase the email.
        vm.register(" Ana ", "Ana@Example.com", "pw1")
        await { vm.authState.value is AuthState.Authenticated }
        val user = signedInUser(vm)
        assertEquals("Ana" to "ana@example.com", user.name to user.email)
        assertNotNull(user.created_at)
        assertEquals(user.id, runBlocking { prefs().getUserId() })

        // This is the same address as before apart from case. The refusal and the single users row
        // show that the duplicate check compares the normalised email.
        vm.register("Other", "ana@example.com", "pw2")
        await { vm.uiMessage.value != null }
        assertEquals("El correo electrónico ya está registrado.", vm.uiMessage.value)
        assertEquals(1L, sql("SELECT count(*) AS n FROM users").single()["n"])
    }

    @Test fun loginChecksThePasswordAndTheSubscription() {
        val id = user("Bea", "bea@example.com", password = "right")
        // An active subscription ending thirty days from now, so a successful login should end
        // with subscriptionActive true.
        sql("INSERT INTO subscriptions (user_id, status, plan_type, start_date, end_date) VALUES (?, 'active', 'monthly', now(), now() + interval '30 days')", id)
        val vm = started()

        vm.login("bea@example.com", "wrong")
        await { vm.authState.value is AuthState.Error }
        assertEquals("Correo o contraseña incorrectos.", vm.uiMessage.value)
        assertNull(runBlocking { prefs().getUserId() })

        vm.login(" BEA@example.com", "right")
        await { vm.subscriptionActive.value }
        assertEquals(id, signedInUser(vm).id)
        // The stored token is the normalised email, the same form that Backend.storeSession
        // writes.
        assertEquals("bea@example.com", runBlocking { prefs().getToken() })
    }

    @Test fun loginWithGoogleFindsOrCreatesTheUser() {
        val id = user("Caro", "caro@example.com")
        val vm = started()
        vm.loginWithGoogle("Caro@Example.com", "Caro G")
        await { vm.authState.value is AuthState.Authenticated }
        // created_at is blanked before comparing because its value comes from the database clock.
        assertEquals(AuthUser(id, "Caro", "caro@example.com"), signedInUser(vm).copy(created_at = null))

        vm.loginWithGoogle("dani@example.com", "Dani")
        // Waits for the id to change, since authState is already Authenticated from the first
        // sign-in.
        await { (vm.authState.value as AuthState.Authenticated).user.id != id }
        assertEquals("Dani", signedInUser(vm).name)
        // Only the unknown email adds a row, so the first Google sign-in reused the existing user.
        assertEquals(listOf("caro@example.com", "dani@example.com"), sql("SELECT email FROM users ORDER BY id").map { it["email"] })
    }

    @Test fun startRestoresTheSessionOnlineOrFromTheCache() {
        val (id, online) = signedIn("Eva", "eva@example.com")
        // storeSession saves no creation time, so a non-null created_at here means the user was
        // fetched from the backend.
        assertNotNull(signedInUser(online).created_at) // read from the backend

        // Offline, the cached id, name and email are restored and created_at stays null, so the
        // equality holds.
        Backend.down()
        val offline = started()
        assertEquals(AuthUser(id, "Eva", "eva@example.com"), signedInUser(offline))

        Backend.up()
        // Back online but with the user row gone, start ends Unauthenticated instead of restoring
        // the stored session.
        sql("DELETE FROM users")
        assertEquals(AuthState.Unauthenticated, started().authState.value)
    }

    @Test fun logoutClearsTheSessionAndDeleteAccountRemovesTheRows() {
        val (id, vm) = signedIn("Fede", "fede@example.com")
        val other = user("Gabi", "gabi@example.com")
        vm.setGpsEnabled(true)
        sql("INSERT INTO groups_table (name, family_code, owner_id) VALUES ('Casa', 'F1', ?)", id)
        // Group id 1 holds because Backend.reset restarts the identity sequences.
        sql("INSERT INTO group_members (group_id, user_id, is_approved) VALUES (1, ?, true), (1, ?, true)", id, other)
        sql("INSERT INTO locations (user_id, latitude, longitude) VALUES (?, 1, 2), (?, 3, 4)", id, other)
        vm.loadGroups()
        vm.loadMyLocations()
        await { vm.groups.value.isNotEmpty() && vm.myLocations.value.isNotEmpty() && runBlocking { vm.gpsEnabled.first() } }

        vm.logout()
        await { vm.authState.value == AuthState.Unauthenticated }
        assertTrue(vm.groups.value.isEmpty() && vm.myLocations.value.isEmpty())
        assertFalse(runBlocking { vm.gpsEnabled.first() })
        assertNull(runBlocking { prefs().getToken() })

        // A fresh ViewModel, restored from this stored session, runs the deletion.
        storeSession(id, "Fede", "fede@example.com")
        var result: Boolean? = null
        started().deleteAccount { result = it }
        await { result != null }
        assertEquals(true, result)
        for (table in listOf("users", "group_members", "locations")) {
            // Only the other user's id remains in each table. The table name is the assertion
            // message, so a failure shows which table still holds rows.
            assertEquals(table, listOf(other), sql("SELECT ${if (table == "users") "id" else "user_id"} AS u FROM $table").map { it["u"] })
        }
        await { runBlocking { prefs().getUserId() } == null }
    }
}
