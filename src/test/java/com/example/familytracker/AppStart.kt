/*
 * Installs the camera-update delegate, launches MainActivity and optionally logs in. It then pumps
 * the main looper in 50 ms steps while watching the ViewModel's member locations, prints the auth,
 * group and message state, and draws the window's decor view into an ARGB bitmap.
 */
package com.example.familytracker

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.example.familytracker.ui.AppViewModel
import com.example.familytracker.ui.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.PlayServicesCameraUpdates

/**
 * The start (tools/start), not a test: runs MainActivity under Robolectric against the backend of
 * familytracker.supabaseUrl, signs in through the app's own login when start.email and
 * start.password are given, and saves a PNG of the window to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppStart {
    @Test fun run() {
        // Runs before launch, as in MainActivityTest, so CameraUpdateFactory already has a
        // delegate when the map first builds a camera update.
        PlayServicesCameraUpdates.install()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var vm: AppViewModel
            scenario.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
            val email = System.getProperty("start.email").orEmpty()
            // The login goes through the ViewModel the way a user's would. Without start.email,
            // the app starts with whatever session is already stored.
            if (email.isNotEmpty()) vm.login(email, System.getProperty("start.password").orEmpty())
            // Lets the app load and draw for up to ten seconds: until the group's members are in,
            // then one second more for the rest of the group's data.
            var left = 200
            // 200 rounds of 50 ms give about ten seconds. Once members appear, the counter drops
            // to 20, about one second more. The left > 20 check stops it from being reset again on
            // later rounds.
            while (left-- > 0) {
                shadowOf(Looper.getMainLooper()).idle()
                if (left > 20 && vm.groupMemberLocations.value.isNotEmpty()) left = 20
                Thread.sleep(50)
            }
            println("auth: ${vm.authState.value}, groups: ${vm.groups.value.map { it.name }}, message: ${vm.uiMessage.value}")
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // Uses the view's laid-out size, which the w411dp-h891dp qualifier fixes.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val file = File("target/start.png")
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("saved ${file.absolutePath}")
            }
        }
    }
}
