/*
 * Compose UI tests that launch MainActivity under Robolectric with a session already stored, so
 * the app restores it, loads the first group and shows its map screen. The tests poll the
 * semantics tree for texts and check the database. Through a wrapping camera-update delegate, they
 * also check where the map's camera was centred.
 */
package com.example.familytracker

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.example.familytracker.Backend.group
import com.example.familytracker.Backend.member
import com.example.familytracker.Backend.storeSession
import com.example.familytracker.Backend.sql
import com.example.familytracker.Backend.user
import com.example.familytracker.ui.AppViewModel
import com.example.familytracker.ui.MainActivity
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.PlayServicesCameraUpdates

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * An empty rule, because ActivityScenario launches the activity and the rule only attaches to
     * it.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @After fun tearDown() = Backend.clearSession()

    @Before fun setUp() {
        Backend.reset()
        // Installed for every test so the map screen can build camera updates.
        PlayServicesCameraUpdates.install()
    }

    private fun showsText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun startShowsTheGroupMapAndTheOwnerApprovesARequest() {
        val ana = user("Ana", "ana@example.com")
        val bea = user("Bea", "bea@example.com")
        val caro = user("Caro", "caro@example.com")
        val home = group("Casa", "C1", ana)
        member(home, ana, true); member(home, bea, true); member(home, caro, false)
        sql("INSERT INTO locations (user_id, latitude, longitude) VALUES (?, 4.6, -74.1)", bea)
        storeSession(ana, "Ana", "ana@example.com")

        ActivityScenario.launch(MainActivity::class.java).use {
            showsText("Código: C1")
            compose.onNodeWithText("Casa").assertExists()
            compose.onNodeWithText("Hoy").assertExists()
            showsText("Visto: ")
            // The owner has no location, so the owner's row shows the no-location text.
            compose.onNodeWithText("Sin ubicación aún").assertExists() // Ana has no location
            showsText("Solicitudes Pendientes")
            compose.onNodeWithText("caro@example.com").assertExists()

            // Only one request is pending, so the single Aprobar button approves that member.
            compose.onNodeWithContentDescription("Aprobar").performScrollTo().performClick()
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Solicitudes Pendientes")).fetchSemanticsNodes().isEmpty() }
            // After approval the pending section is gone, and two members, the owner and the newly
            // approved one, have no location.
            assertEquals(2, compose.onAllNodes(hasText("Sin ubicación aún")).fetchSemanticsNodes().size)
            assertEquals(true, sql("SELECT is_approved FROM group_members WHERE user_id = ?", caro).single()["is_approved"])
        }
    }

    @Test fun aRefreshDoesNotMoveTheCameraBackToTheFirstMember() {
        val centred = mutableListOf<LatLng>()
        // Wraps the installed delegate to record every newLatLngZoom target at zoom 13, so the
        // test can count how often the camera was centred.
        CameraUpdateFactory.zza(object : ICameraUpdateFactoryDelegate by PlayServicesCameraUpdates {
            override fun newLatLngZoom(latLng: LatLng, zoom: Float) =
                PlayServicesCameraUpdates.newLatLngZoom(latLng, zoom).also { if (zoom == 13f) centred += latLng }
        })
        val ana = user("Ana", "ana@example.com")
        member(group("Casa", "C1", ana), ana, true)
        sql("INSERT INTO locations (user_id, latitude, longitude) VALUES (?, 4.6, -74.1)", ana)
        storeSession(ana, "Ana", "ana@example.com")

        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            showsText("Visto: ")
            assertEquals(listOf(LatLng(4.6, -74.1)), centred)
            sql("INSERT INTO locations (user_id, latitude, longitude) VALUES (?, 4.7, -74.1)", ana)
            compose.onNodeWithContentDescription("Actualizar").performClick()
            compose.waitUntil(10_000) {
                var latitude: Double? = null
                scenario.onActivity { latitude = ViewModelProvider(it)[AppViewModel::class.java].groupMemberLocations.value.single().latest_location?.latitude }
                latitude == 4.7
            }
            compose.waitForIdle()
            // Even after the refresh brought in latitude 4.7, the camera must have been centred
            // only once, on the first fix.
            assertEquals(1, centred.size)
        }
    }

    @Test fun noGroupIsShownWhileAccessIsRestricted() {
        // With a creation date in the past and no subscription row, the ViewModel is expected to
        // restrict group access.
        val ana = user("Ana", "ana@example.com", createdAt = "2026-01-01 00:00:00+00")
        member(group("Casa", "C1", ana), ana, true)
        storeSession(ana, "Ana", "ana@example.com")

        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            var restricted = false
            compose.waitUntil(10_000) {
                // The flag is read through onActivity, on the main thread, on each poll.
                scenario.onActivity { restricted = ViewModelProvider(it)[AppViewModel::class.java].isGroupAccessRestricted.value }
                restricted
            }
            // While access is restricted, MainActivity composes no MapScreen, so the group's code
            // never appears.
            compose.onNodeWithText("Código: C1").assertDoesNotExist()
        }
    }
}
