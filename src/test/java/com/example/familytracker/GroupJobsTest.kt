/*
 * Robolectric tests of AppViewModel's group jobs: loading groups, creating, joining and leaving a
 * group, and an owner approving, rejecting and kicking members. Each test signs a user in through
 * Backend.signedIn and builds groups and memberships directly in SQL. It then calls the ViewModel
 * and checks its flows, its messages and the group_members rows.
 */
package com.example.familytracker

import com.example.familytracker.Backend.await
import com.example.familytracker.Backend.group
import com.example.familytracker.Backend.member
import com.example.familytracker.Backend.signedIn
import com.example.familytracker.Backend.sql
import com.example.familytracker.Backend.user
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GroupJobsTest {
    @After fun tearDown() = Backend.clearSession()

    @Before fun setUp() = Backend.reset()

    /**
     * Returns rows in insertion order as (group, user, approved) triples, so assertions see the
     * memberships exactly as stored.
     */
    private fun memberships() =
        sql("SELECT group_id, user_id, is_approved FROM group_members ORDER BY id").map { Triple(it["group_id"], it["user_id"], it["is_approved"]) }

    @Test fun loadGroupsSplitsApprovedAndPending() {
        val (id, vm) = signedIn("Ana", "ana@example.com")
        val owner = user("Bea", "bea@example.com")
        group("Casa", "C1", owner)
        val school = group("Escuela", "E1", owner)
        val club = group("Club", "K1", owner)
        vm.loadGroups()
        // Groups the user does not belong to must not appear in either list.
        await { vm.groups.value.isEmpty() && vm.pendingGroups.value.isEmpty() }

        member(school, id, approved = true)
        // An approved membership puts a group in groups, and an unapproved one puts it in
        // pendingGroups.
        member(club, id, approved = false)
        vm.loadGroups()
        await { vm.groups.value.isNotEmpty() && vm.pendingGroups.value.isNotEmpty() }
        assertEquals(listOf("Escuela"), vm.groups.value.map { it.name })
        assertEquals(listOf("Club"), vm.pendingGroups.value.map { it.name })
    }

    @Test fun createGroupNormalisesTheCodeAddsTheOwnerAndRefusesACodeInUse() {
        val (id, vm) = signedIn("Ana", "ana@example.com")
        var created = 0
        // The padded lowercase code is expected to be stored trimmed and uppercased, here as AB1,
        // and the callback should run exactly once on success.
        vm.createGroup("Familia", " ab1 ") { created++ }
        await { vm.groups.value.isNotEmpty() }
        assertEquals(1, created)
        assertEquals("¡Grupo 'Familia' creado!", vm.uiMessage.value)
        val group = vm.groups.value.single()
        assertEquals(Triple("Familia", "AB1", id), Triple(group.name, group.family_code, group.owner_id))
        // The creator is added as an approved member of the new group.
        assertEquals(listOf(Triple(group.id, id, true)), memberships())

        // Ab1 differs from the stored AB1 only in case, so the refusal shows the code is
        // normalised before the uniqueness check. The callback must not run.
        vm.createGroup("Otra", "Ab1") { created++ }
        await { vm.uiMessage.value == "El código familiar ya está en uso." }
        assertEquals(1, created)
        assertEquals(1L, sql("SELECT count(*) AS n FROM groups_table").single()["n"])
    }

    @Test fun joinGroupSendsARequestOnceAndReportsEachCase() {
        val (id, vm) = signedIn("Ana", "ana@example.com")
        val owner = user("Bea", "bea@example.com")
        val home = group("Casa", "C1", owner)
        // The user is already an approved member of the K1 group, for the already-a-member case
        // below.
        member(group("Club", "K1", owner), id, approved = true)
        var sent = 0

        vm.joinGroup(" c1 ") { sent++ }
        await { vm.pendingGroups.value.isNotEmpty() }
        assertEquals("Solicitud de unión enviada.", vm.uiMessage.value)
        assertEquals(1, sent)
        // A join request is stored as an unapproved membership and also shows up in pendingGroups.
        assertEquals(Triple(home, id, false), memberships().last())

        for ((code, message) in listOf(
            "C1" to "Ya solicitaste unirte. Esperando aprobación.",
            "K1" to "Ya eres miembro de este grupo.",
            "ZZ" to "No se encontró ningún grupo con ese código."
        )) {
            // Cleared first, so each await sees the message from this call and not the previous
            // one.
            vm.clearMessage()
            vm.joinGroup(code) { sent++ }
            await { vm.uiMessage.value != null }
            assertEquals(message, vm.uiMessage.value)
        }
        // The repeated request, the existing membership and the unknown code neither run the
        // callback nor add a row.
        assertEquals(1, sent)
        assertEquals(2, memberships().size)
    }

    @Test fun leaveGroupRemovesOnlyThisMembership() {
        val (id, vm) = signedIn("Ana", "ana@example.com")
        val other = user("Bea", "bea@example.com")
        val home = group("Casa", "C1", other)
        val club = group("Club", "K1", other)
        member(home, id, true); member(home, other, true); member(club, id, true)
        var result: Boolean? = null
        vm.leaveGroup(home) { result = it }
        await { result != null }
        assertEquals(true, result)
        assertEquals("Has salido del grupo.", vm.uiMessage.value)
        // Only the user's membership in the left group is gone. The other member there and the
        // user's membership in the second group remain.
        assertEquals(listOf(Triple(home, other, true), Triple(club, id, true)), memberships())
    }

    @Test fun ownerApprovesRejectsAndKicks() {
        val (owner, vm) = signedIn("Ana", "ana@example.com")
        val bea = user("Bea", "bea@example.com")
        val caro = user("Caro", "caro@example.com")
        val home = group("Casa", "C1", owner)
        member(home, owner, true); member(home, bea, false); member(home, caro, false)

        vm.approveMember(home, bea)
        // Approving refreshes the group's data, leaving two approved members with locations and
        // one pending request.
        await { vm.groupMemberLocations.value.size == 2 && vm.pendingMembers.value.size == 1 }
        assertEquals("Miembro aprobado.", vm.uiMessage.value)
        assertEquals(listOf("Caro"), vm.pendingMembers.value.map { it.name })

        vm.rejectMember(home, caro)
        await { vm.pendingMembers.value.isEmpty() }
        assertEquals("Solicitud rechazada.", vm.uiMessage.value)

        vm.kickMember(home, bea)
        await { vm.groupMemberLocations.value.size == 1 }
        assertEquals("Miembro eliminado del grupo.", vm.uiMessage.value)
        // Rejecting and kicking both delete the membership row, which leaves only the owner.
        assertEquals(listOf(Triple(home, owner, true)), memberships())
        assertTrue(vm.groupMemberLocations.value.all { it.user.id == owner })
    }
}
