/*
 * Robolectric tests of AppViewModel's location loaders and of the map helpers formatTime and
 * hueFromRgb. The family fixture signs in a group owner and adds one approved and one pending
 * member. Tests then insert locations at fixed UTC times or at times relative to now(), and check
 * which fixes each loader keeps, for which member and in what order.
 */
package com.example.familytracker

import com.example.familytracker.Backend.await
import com.example.familytracker.Backend.group
import com.example.familytracker.Backend.member
import com.example.familytracker.Backend.signedIn
import com.example.familytracker.Backend.sql
import com.example.familytracker.Backend.user
import com.example.familytracker.ui.formatTime
import com.example.familytracker.ui.hueFromRgb
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocationJobsTest {
    @After fun tearDown() = Backend.clearSession()

    @Before fun setUp() = Backend.reset()

    /**
     * Longitude is always 0, so latitude alone identifies each fix in the assertions. The database
     * casts the time text to timestamptz.
     */
    private fun location(userId: Int, lat: Double, recordedAt: String) =
        sql("INSERT INTO locations (user_id, latitude, longitude, recorded_at) VALUES (?, ?, 0, ?::timestamptz)", userId, lat, recordedAt)

    /** Ana (owner) and Bea approved, Caro pending, in group Casa; returns the ViewModel, Casa's id and the ids. */
    private fun family(): Triple<com.example.familytracker.ui.AppViewModel, Int, List<Int>> {
        val (ana, vm) = signedIn("Ana", "ana@example.com")
        val bea = user("Bea", "bea@example.com")
        val caro = user("Caro", "caro@example.com")
        val home = group("Casa", "C1", ana)
        member(home, ana, true); member(home, bea, true); member(home, caro, false)
        return Triple(vm, home, listOf(ana, bea, caro))
    }

    @Test fun groupLocationsGiveEachApprovedMemberTheNewestFixAndThePendingRequests() {
        val (vm, home, ids) = family()
        // The pending member's fix at 10:00 is newer than both approved fixes but must be ignored.
        location(ids[1], 1.0, "2026-12-10 08:30:00+00")
        location(ids[1], 2.0, "2026-12-10 09:45:10+00")
        location(ids[2], 3.0, "2026-12-10 10:00:00+00")
        vm.loadGroupLocations(home)
        await { vm.groupMemberLocations.value.size == 2 && vm.pendingMembers.value.isNotEmpty() }

        val byName = vm.groupMemberLocations.value.associateBy { it.user.name }
        // A member without any fix still appears, with a null latest_location.
        assertNull(byName.getValue("Ana").latest_location)
        val newest = byName.getValue("Bea").latest_location!!
        assertEquals(2.0, newest.latitude, 0.0)
        val local = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())
        val utc = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // The expected text is 09:45:10 UTC converted to the default time zone and written as
        // dd/MM/yyyy HH:mm:ss, so the check holds in any zone.
        assertEquals(local.format(utc.parse("2026-12-10 09:45:10")!!), formatTime(newest.recorded_at))
        assertEquals(listOf("Caro" to "caro@example.com"), vm.pendingMembers.value.map { it.name to it.email })
    }

    @Test fun markerHuesAndTimesOfTheMapHelpers() {
        // Green is the largest channel, so the hue is 60 × (80 − 76) / (175 − 76) + 120 ≈ 122.4,
        // checked within 1.
        assertEquals(122f, hueFromRgb(android.graphics.Color.rgb(76, 175, 80)), 1f)
        assertEquals("Desconocido", formatTime(null))
        // A string that cannot be parsed comes back unchanged, and null gives Desconocido.
        assertEquals("ayer", formatTime("ayer"))
    }

    @Test fun historyKeepsTheApprovedMembersLastSevenDaysNewestFirst() {
        val (vm, home, ids) = family()
        // The owner has fixes at 8 days, 6 days and 1 hour ago, the approved member at 2 days ago,
        // and the pending member now. Only the 6-day, 1-hour and 2-day fixes may be kept.
        sql("INSERT INTO locations (user_id, latitude, longitude, recorded_at) VALUES " +
            "(?, 1, 0, now() - interval '8 days'), (?, 2, 0, now() - interval '6 days'), (?, 3, 0, now() - interval '1 hour'), " +
            "(?, 4, 0, now() - interval '2 days'), (?, 5, 0, now())", ids[0], ids[0], ids[0], ids[1], ids[2])
        vm.loadGroupHistory(home)
        await { vm.groupHistoryLocations.value.isNotEmpty() }
        val history = vm.groupHistoryLocations.value.mapValues { (_, locs) -> locs.map { it.latitude } }
        assertEquals(mapOf(ids[0] to listOf(3.0, 2.0), ids[1] to listOf(4.0)), history)
    }

    @Test fun historyForADateCoversThatWholeDay() {
        val (vm, home, ids) = family()
        // Fixes sit on each edge of the day in UTC. 23:59:59 of the day before and 00:00:00 of the
        // day after are left out, while 00:00:00 and 23:59:59 of the day itself are kept.
        location(ids[0], 1.0, "2026-12-01 23:59:59+00")
        location(ids[0], 2.0, "2026-12-02 00:00:00+00")
        location(ids[1], 3.0, "2026-12-02 23:59:59+00")
        location(ids[0], 4.0, "2026-12-02 12:00:00+00")
        location(ids[1], 5.0, "2026-12-03 00:00:00+00")
        vm.loadGroupHistoryForDate(home, "2026-12-02")
        await { vm.customDateHistoryLocations.value.isNotEmpty() }
        val day = vm.customDateHistoryLocations.value.mapValues { (_, locs) -> locs.map { it.latitude } }
        assertEquals(mapOf(ids[0] to listOf(4.0, 2.0), ids[1] to listOf(3.0)), day)
    }

    @Test fun myLocationsAreMyLastSevenDaysNewestFirstAtMost1500() {
        val (id, vm) = signedIn("Ana", "ana@example.com")
        val other = user("Bea", "bea@example.com")
        sql("INSERT INTO locations (user_id, latitude, longitude, recorded_at) " +
            "SELECT ?, n, 0, now() - n * interval '1 minute' FROM generate_series(1, 1501) AS n", id)
        location(id, 0.0, "2020-01-01 00:00:00+00")
        location(other, 0.5, "now")
        vm.loadMyLocations()
        await { vm.myLocations.value.isNotEmpty() }
        val mine = vm.myLocations.value
        assertEquals(1500, mine.size)
        assertEquals((1..1500).map { it.toDouble() }, mine.map { it.latitude })
    }
}
