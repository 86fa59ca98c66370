/*
 * Shared test helpers. They start and stop PostgrestStub on the port taken from
 * familytracker.supabaseUrl and run SQL on the database at familytracker.dbUrl. They also create
 * users, groups and memberships, store DataStore sessions and build a started AppViewModel.
 * Everything runs on the test thread, and await is how tests let the main looper and the
 * ViewModel's coroutines make progress.
 */
package com.example.familytracker

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.familytracker.data.UserPreferences
import com.example.familytracker.ui.AppViewModel
import com.example.familytracker.ui.AuthState
import java.net.URI
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.mindrot.jbcrypt.BCrypt
import org.robolectric.Shadows.shadowOf
import stubs.PostgrestStub

/** The backend stand-in on the port of familytracker.supabaseUrl, and the database behind it. */
object Backend {
    /**
     * The !! makes the object fail to initialise when the property is not set.
     */
    private val dbUrl = System.getProperty("familytracker.dbUrl")!!
    /**
     * Records whether up() has started the stub, so repeated resets do not start it twice.
     */
    private var running = false

    fun up() {
        if (!running) PostgrestStub.start(URI(System.getProperty("familytracker.supabaseUrl")).port, dbUrl)
        running = true
    }

    fun down() {
        PostgrestStub.stop()
        running = false
    }

    /** A running stand-in over empty tables, and no stored session. */
    fun reset() {
        up()
        // RESTART IDENTITY resets the serial ids, so the first row of each table gets id 1 in
        // every test.
        sql("TRUNCATE users, groups_table, group_members, locations, subscriptions, promo_codes RESTART IDENTITY")
        clearSession()
    }

    /**
     * Clears the stored session from the main thread, as the app's own edits run. DataStore applies
     * edits in order, so the app's earlier ones are done too; one left waiting for the main looper
     * when a test ends would block every later edit, so each test ends with this.
     */
    fun clearSession() {
        var done = false
        MainScope().launch { prefs().clearAuth(); done = true }
        await { done }
    }

    fun prefs() = UserPreferences(ApplicationProvider.getApplicationContext())

    /** Runs [query] with [args] as parameters; returns the rows, each as column to value. */
    fun sql(query: String, vararg args: Any?): List<Map<String, Any?>> = PostgrestStub.connect(dbUrl).use { conn ->
        conn.prepareStatement(query).use { st ->
            args.forEachIndexed { i, a -> st.setObject(i + 1, a) }
            // execute() returns false for statements without a result set, such as a plain INSERT,
            // and these yield an empty list.
            if (!st.execute()) return emptyList()
            st.resultSet.use { rs ->
                val cols = (1..rs.metaData.columnCount).map { rs.metaData.getColumnName(it) }
                // Reads each row into a map keyed by column name until next() returns false.
                generateSequence { if (rs.next()) cols.associateWith { rs.getObject(it) } else null }.toList()
            }
        }
    }

    /**
     * A BCrypt cost of 4 keeps hashing quick in tests. The database casts createdAt text to
     * timestamptz.
     */
    fun user(name: String, email: String, password: String = "secret", createdAt: String = "now()"): Int =
        sql("INSERT INTO users (name, email, password_hash, created_at) VALUES (?, ?, ?, ?::timestamptz) RETURNING id",
            name, email, BCrypt.hashpw(password, BCrypt.gensalt(4)), createdAt).single()["id"] as Int

    fun group(name: String, code: String, ownerId: Int): Int =
        sql("INSERT INTO groups_table (name, family_code, owner_id) VALUES (?, ?, ?) RETURNING id", name, code, ownerId).single()["id"] as Int

    fun member(groupId: Int, userId: Int, approved: Boolean) {
        sql("INSERT INTO group_members (group_id, user_id, is_approved) VALUES (?, ?, ?)", groupId, userId, approved)
    }

    /** The ViewModel as the app starts it, once the session restore has ended. */
    fun started(): AppViewModel {
        val vm = AppViewModel(ApplicationProvider.getApplicationContext())
        // Waits until the start-up session restore leaves Loading, whatever state it ends in.
        await { vm.authState.value != AuthState.Loading }
        return vm
    }

    /** Stores a session as the app's sign-in does (the e-mail is the token). */
    fun storeSession(id: Int, name: String, email: String) = runBlocking { prefs().saveAuthData(email, id, name, email) }

    /** A user with a stored session, and the ViewModel that restored it at start. */
    fun signedIn(name: String, email: String, createdAt: String = "now()"): Pair<Int, AppViewModel> {
        val id = user(name, email, createdAt = createdAt)
        storeSession(id, name, email)
        val vm = started()
        assertTrue(vm.authState.value is AuthState.Authenticated)
        return id to vm
    }

    /** Runs the main looper until [done] holds; fails after about ten seconds. */
    fun await(done: () -> Boolean) {
        // 500 rounds of 20 ms of sleep, plus the time spent idling, make up the roughly ten
        // seconds.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        // One last check after the loop, so the failure message appears only when the condition is
        // still false.
        assertTrue("condition not met in time", done())
    }
}
