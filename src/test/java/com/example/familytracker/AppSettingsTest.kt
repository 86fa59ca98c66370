/*
 * Robolectric tests of AppViewModel's app-level settings: the remote minimum-version check, the
 * inactivity lock, and the stored GPS and server-URL settings. The lock test drives MainActivity
 * so that touches reach the ViewModel through onUserInteraction. Time moves forward by idling the
 * main looper for whole minutes.
 */
package com.example.familytracker

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.example.familytracker.Backend.await
import com.example.familytracker.Backend.started
import com.example.familytracker.Backend.storeSession
import com.example.familytracker.Backend.user
import com.example.familytracker.ui.AppViewModel
import com.example.familytracker.ui.AuthState
import com.example.familytracker.ui.MainActivity
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppSettingsTest {
    @After fun tearDown() = Backend.clearSession()

    @Before fun setUp() = Backend.reset()

    /**
     * Idling the paused main looper for a duration advances the Robolectric clock, so delayed
     * posts fire as if those minutes had passed.
     */
    private fun passMinutes(minutes: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes))

    @Test fun anUpdateIsNeededOnlyWhenTheRemoteMinimumIsAbove3() {
        // The handler reads this value on each request, so changing it between starts changes what
        // the next ViewModel sees.
        var minimum = 3
        var served = 0
        // Port 0 asks the system for a free port. The handler serves the current minimum and
        // counts the requests it answers.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext("/version.json") { exchange ->
                val body = """{"minRequiredVersionCode": $minimum}""".toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
                served++
            }
            start()
        }
        // Saved and put back in finally, so later tests see the original update URL.
        val default = System.getProperty("familytracker.updateUrl")
        try {
            System.setProperty("familytracker.updateUrl", "http://localhost:${server.address.port}/version.json")
            val current = started()
            // Waits until the first ViewModel's request has been served before raising the
            // minimum, so that instance only ever sees 3.
            await { served == 1 }
            minimum = 4
            val outdated = started()
            await { outdated.needsUpdate.value }
            // A minimum equal to 3 needs no update, while 4 does.
            assertFalse(current.needsUpdate.value)
        } finally {
            System.setProperty("familytracker.updateUrl", default)
            server.stop(0)
        }
    }

    @Test fun theAppLocksAfterTenMinutesWithoutInteractionOnlyWhenSignedIn() {
        val signedOut = started()
        // While signed out, the UI does not lock even after 11 idle minutes.
        passMinutes(11)
        assertFalse(signedOut.uiLocked.value)

        val id = user("Ana", "ana@example.com")
        storeSession(id, "Ana", "ana@example.com")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var vm: AppViewModel
            scenario.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
            await { vm.authState.value is AuthState.Authenticated }
            // The touch at minute 9 restarts the ten-minute count. After 9 more minutes (18 in
            // all) the UI is still open; after 2 more (11 since the touch) it is locked.
            passMinutes(9)
            scenario.onActivity {
                val now = SystemClock.uptimeMillis()
                it.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
            }
            passMinutes(9)
            assertFalse(vm.uiLocked.value)
            passMinutes(2)
            assertTrue(vm.uiLocked.value)

            // Both unlockUi and a direct updateLastInteractionTime call are expected to restart
            // the ten-minute count.
            vm.unlockUi()
            passMinutes(9)
            assertFalse(vm.uiLocked.value)
            vm.updateLastInteractionTime()
            passMinutes(9)
            assertFalse(vm.uiLocked.value)
            passMinutes(2)
            assertTrue(vm.uiLocked.value)
        }
    }

    @Test fun settingsAreStoredAndMessagesCleared() {
        val vm = started()
        vm.setGpsEnabled(true)
        await { runBlocking { vm.gpsEnabled.first() } }
        vm.saveServerUrl("http://192.0.2.1:8080")
        await { vm.uiMessage.value != null }
        assertEquals("Configuración local deshabilitada. Conectado a Supabase.", vm.uiMessage.value)
        // The URL is still stored even though the message says the local setting is disabled.
        assertEquals("http://192.0.2.1:8080", runBlocking { vm.serverUrl.first() })
        vm.clearMessage()
        assertNull(vm.uiMessage.value)
    }
}
