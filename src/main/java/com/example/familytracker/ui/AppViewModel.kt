/*
 * Holds the app's shared screen state as StateFlows and carries out the backend data work through
 * the Postgrest client: sign-in and registration, group membership, location history and
 * subscription checks. Most actions launch a coroutine in viewModelScope, write results or a
 * Spanish message into private mutable flows, and expose them read-only. Group and location
 * actions read the signed-in user's id from UserPreferences, while the subscription actions take
 * it from authState, so a sign-in path must finish first. Every successful sign-in calls
 * checkSubscriptionStatus, which then calls updateGroupAccessRestriction to derive the group
 * restriction from the subscription flag and the account's creation time. An inactivity loop
 * started in init locks the UI after a stretch without interaction while a user is authenticated.
 */
package com.example.familytracker.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.android.billingclient.api.Purchase
import com.example.familytracker.data.UserPreferences
import com.example.familytracker.network.ApiClient
import com.example.familytracker.network.AuthUser
import com.example.familytracker.network.Group
import com.example.familytracker.network.GroupMemberDetail
import com.example.familytracker.network.GroupMemberRow
import com.example.familytracker.network.LocationRecord
import com.example.familytracker.network.MemberLocation
import com.example.familytracker.network.PromoCodeRecord
import com.example.familytracker.network.SubscriptionRecord
import com.example.familytracker.network.UserDbRecord
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.mindrot.jbcrypt.BCrypt

/**
 * Extends AndroidViewModel so the Application is at hand to build UserPreferences; every coroutine
 * launched here runs in viewModelScope and is cancelled when the ViewModel is cleared.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Persistent store for the session (token, user id, cached name and email), the GPS flag and
     * the server URL; checkAuth and most actions read from it, and logout clears it.
     */
    private val prefs = UserPreferences(application)

    // ── State ──────────────────────────────────────────────────────────────

    private val _authState = MutableStateFlow<AuthState>(AuthState.Loading)
    /**
     * Starts as Loading until checkAuth settles on Authenticated or Unauthenticated; the login
     * paths set Error on failure, and updateGroupAccessRestriction and the inactivity checker act
     * only in the Authenticated case.
     */
    val authState: StateFlow<AuthState> = _authState.asStateFlow()

    val authToken: Flow<String?> = prefs.authToken

    val gpsEnabled: Flow<Boolean> = prefs.gpsEnabled

    private val _subscriptionActive = MutableStateFlow(false)
    /**
     * True only when checkSubscriptionStatus finds a record with an accepted status and an end
     * date that is in the future or cannot be parsed; it is never reset to false on logout.
     */
    val subscriptionActive: StateFlow<Boolean> = _subscriptionActive.asStateFlow()

    private val _subscriptionRecord = MutableStateFlow<SubscriptionRecord?>(null)
    /**
     * The record that made subscriptionActive true, or null when none matched.
     */
    val subscriptionRecord: StateFlow<SubscriptionRecord?> = _subscriptionRecord.asStateFlow()

    // Group access restriction: true if account is >1 day old and NOT subscribed
    private val _isGroupAccessRestricted = MutableStateFlow(false)
    /**
     * Written only by updateGroupAccessRestriction, which leaves it false whenever no user is
     * authenticated, created_at is absent or cannot be parsed, or a subscription is active.
     */
    val isGroupAccessRestricted: StateFlow<Boolean> = _isGroupAccessRestricted.asStateFlow()

    // Groups
    private val _groups = MutableStateFlow<List<Group>>(emptyList())
    /**
     * Groups whose membership row for the current user is approved; filled by loadGroups and
     * emptied by logout.
     */
    val groups: StateFlow<List<Group>> = _groups.asStateFlow()

    // Member Locations
    private val _groupMemberLocations = MutableStateFlow<List<MemberLocation>>(emptyList())
    /**
     * One entry per approved member of the group last passed to loadGroupLocations, paired with
     * that member's newest location or null if they have none.
     */
    val groupMemberLocations: StateFlow<List<MemberLocation>> = _groupMemberLocations.asStateFlow()

    private val _groupHistoryLocations = MutableStateFlow<Map<Int, List<LocationRecord>>>(emptyMap())
    /**
     * User id mapped to that member's records from the last seven days, newest first; members
     * without records have no key, so readers must handle a missing entry.
     */
    val groupHistoryLocations: StateFlow<Map<Int, List<LocationRecord>>> = _groupHistoryLocations.asStateFlow()

    private val _customDateHistoryLocations = MutableStateFlow<Map<Int, List<LocationRecord>>>(emptyMap())
    /**
     * Same shape as groupHistoryLocations but covering one calendar day chosen in
     * loadGroupHistoryForDate.
     */
    val customDateHistoryLocations: StateFlow<Map<Int, List<LocationRecord>>> = _customDateHistoryLocations.asStateFlow()

    // My Locations
    private val _myLocations = MutableStateFlow<List<LocationRecord>>(emptyList())
    /**
     * The current user's own records from the last seven days, newest first and capped at 1500.
     */
    val myLocations: StateFlow<List<LocationRecord>> = _myLocations.asStateFlow()

    // UI Messages
    internal val _uiMessage = MutableStateFlow<String?>(null)
    /**
     * One-shot message text for the UI. Because a StateFlow skips a value equal to the current
     * one, posting the same text twice without clearMessage in between does not emit again. The
     * backing flow is internal so other classes in the module can post to it.
     */
    val uiMessage: StateFlow<String?> = _uiMessage.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    /**
     * Set true at the start of the login, register, create, join, delete, redeem and
     * test-subscription actions and reset in their finally blocks, so early returns inside try
     * still clear it.
     */
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    val serverUrl: Flow<String?> = prefs.serverUrl

    private val _needsUpdate = MutableStateFlow(false)
    /**
     * Set only by checkAppUpdate and never reset while the ViewModel lives.
     */
    val needsUpdate: StateFlow<Boolean> = _needsUpdate.asStateFlow()

    private val _invitedUsersNames = MutableStateFlow<Map<Int, String>>(emptyMap())
    val invitedUsersNames: StateFlow<Map<Int, String>> = _invitedUsersNames.asStateFlow()

    // Track if the user has changed their activity status manually
    private val _activityStatusOverride = MutableStateFlow<String?>(null)

    private val _currentGroupId = MutableStateFlow<String?>(null)

    // Visibility of the Auth UI overlay
    val loading = MutableStateFlow(false)

    // Subscription status
    val isSubscribed = MutableStateFlow(false)

    // ── Auto-lock & Inactivity ──────────────────────────────────────────────

    // The UI locks itself after 10 minutes without interaction while authenticated.
    private val _uiLocked = MutableStateFlow(false)
    /**
     * Set by lockUi, including from the inactivity checker; cleared by unlockUi, which every
     * successful sign-in path calls.
     */
    val uiLocked: StateFlow<Boolean> = _uiLocked.asStateFlow()

    /**
     * Plain var written by updateLastInteractionTime and unlockUi and read by the checker
     * coroutine; it starts at construction time, so the first idle window begins when the
     * ViewModel is created.
     */
    private var lastInteractionTime = System.currentTimeMillis()

    /**
     * Starts three independent coroutines: the update check on Dispatchers.IO, the session restore
     * and the inactivity loop on viewModelScope's main dispatcher. Property initializers below
     * this block run after it, but none of this work reads _pendingGroups or _pendingMembers.
     */
    init {
        checkAppUpdate()
        checkAuth()
        startInactivityChecker()
    }

    private val _pendingGroups = MutableStateFlow<List<Group>>(emptyList())
    /**
     * Groups the current user has asked to join whose membership row is still unapproved; filled
     * by loadGroups.
     */
    val pendingGroups: StateFlow<List<Group>> = _pendingGroups.asStateFlow()

    private val _pendingMembers = MutableStateFlow<List<GroupMemberDetail>>(emptyList())
    /**
     * Users awaiting approval in the group last passed to loadGroupLocations, built from their
     * user row plus the joined_at of their membership row.
     */
    val pendingMembers: StateFlow<List<GroupMemberDetail>> = _pendingMembers.asStateFlow()

    /**
     * Meant to be called on each user interaction; it restarts the idle window that
     * startInactivityChecker measures.
     */
    fun updateLastInteractionTime() {
        lastInteractionTime = System.currentTimeMillis()
    }

    /**
     * Only raises the lock flag; auth state and the interaction timestamp are left as they are.
     */
    fun lockUi() {
        _uiLocked.value = true
    }

    /**
     * Resetting the timestamp matters: after eleven idle minutes, unlocking without it would let
     * the next 10-second tick see more than ten minutes elapsed and lock again at once.
     */
    fun unlockUi() {
        _uiLocked.value = false
        lastInteractionTime = System.currentTimeMillis()
    }

    /**
     * Polls every 10 seconds, so the lock lands between ten minutes and about ten minutes ten
     * seconds after the last interaction. The loop ends when viewModelScope is cancelled, since
     * delay is cancellable.
     */
    private fun startInactivityChecker() {
        viewModelScope.launch {
            while (true) {
                delay(10_000)
                // Loading, Unauthenticated and Error states never lock, and an already locked UI
                // is not locked again.
                if (_authState.value is AuthState.Authenticated && !_uiLocked.value) {
                    // 10 * 60 * 1000 = 600,000 ms, compared strictly, so exactly ten minutes idle
                    // does not yet lock.
                    if (System.currentTimeMillis() - lastInteractionTime > 10 * 60 * 1000L) {
                        lockUi()
                    }
                }
            }
        }
    }

    // ── Auth ───────────────────────────────────────────────────────────────

    private fun checkAuth() {
        // Restores a session at startup from stored preferences, then reloads the user row so
        // name, email and created_at come from the server instead of the cache.
        viewModelScope.launch {
            try {
                val token = prefs.getToken()
                val userId = prefs.getUserId()
                // Either value absent means no session, and no network request is made.
                if (token == null || userId == null) {
                    _authState.value = AuthState.Unauthenticated
                    return@launch
                }
                // Fetch the current user record by the stored id
                val user = ApiClient.postgrestClient.from("users")
                    .select(columns = Columns.list("id", "name", "email", "created_at")) {
                        // No matching row, for example after the account was deleted elsewhere,
                        // falls through to Unauthenticated below.
                        filter { eq("id", userId) }
                    }
                    .decodeList<AuthUser>()
                    .firstOrNull()

                if (user != null) {
                    _authState.value = AuthState.Authenticated(user)
                    // checkSubscriptionStatus launches its own coroutine; auth state is set first
                    // so updateGroupAccessRestriction finds an authenticated user.
                    checkSubscriptionStatus(user.id)
                } else {
                    _authState.value = AuthState.Unauthenticated
                }
            } catch (e: Exception) {
                // Reached when the request or decoding throws, such as when offline.
                Log.e("AppVM", "Auth check failed: ${e.message}")
                
                // If the fetch fails (e.g. offline), fall back to the cached user data
                val token = prefs.getToken()
                val userId = prefs.getUserId()
                val cachedName = prefs.getUserName()
                val cachedEmail = prefs.getUserEmail()
                
                // All four cached values are required. The fallback user is built from three
                // values only, so created_at takes the constructor's default and the restriction
                // check may have no creation time to work with.
                if (token != null && userId != null && cachedName != null && cachedEmail != null) {
                    Log.i("AppVM", "Using cached user data for offline/error authentication")
                    val fallbackUser = AuthUser(userId, cachedName, cachedEmail)
                    _authState.value = AuthState.Authenticated(fallbackUser)
                    // If the network is still unreachable this check fails too and only logs, so
                    // the subscription flags keep their current values.
                    checkSubscriptionStatus(userId)
                } else {
                    _authState.value = AuthState.Unauthenticated
                }
            }
        }
    }

    // ─── Login ────────────────────────────────────────────────────────────────

    fun login(email: String, password: String) {
        // Looks up the user by normalized email, checks the password against the stored bcrypt
        // hash on the device, and on success saves the session and marks the user authenticated.
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val cleanEmail = email.trim().lowercase()

                // Consulta el usuario por correo con todas las columnas
                val dbUser = ApiClient.postgrestClient.from("users")
                    .select(columns = Columns.ALL) {
                        filter {
                            eq("email", cleanEmail)
                        }
                    }.decodeList<UserDbRecord>().firstOrNull()

                if (dbUser != null) {
                    // jBCrypt throws on a malformed stored hash; that case is treated as a wrong
                    // password and not as a connection error.
                    val isPasswordCorrect = try {
                        BCrypt.checkpw(password, dbUser.password_hash)
                    } catch (e: Exception) {
                        false
                    }

                    if (isPasswordCorrect) {
                        // created_at is carried over so updateGroupAccessRestriction can measure
                        // account age.
                        val authUser = AuthUser(dbUser.id, dbUser.name, dbUser.email, dbUser.created_at)

                        // 1. Guardar los datos de sesión
                        prefs.saveAuthData(dbUser.email, dbUser.id, dbUser.name, dbUser.email)
                        // Set before the subscription check, which reads authState when it
                        // computes the group restriction.
                        _authState.value = AuthState.Authenticated(authUser)

                        // 2. Consultar el estado de la suscripción
                        checkSubscriptionStatus(dbUser.id)

                        // Clears any lock left from a previous session and restarts the idle
                        // timer.
                        unlockUi()
                        // Skips the failure message below; the finally block still clears
                        // isLoading.
                        return@launch
                    }
                }

                // Si falla la validación
                _uiMessage.value = "Correo o contraseña incorrectos."
                // The same text covers both an unknown email and a wrong password.
                _authState.value = AuthState.Error("Correo o contraseña incorrectos.")

            } catch (e: Exception) {
                Log.e("AppVM", "Login failed: ${e.message}")
                // Any thrown exception, whether network or decoding, is reported as a connection
                // failure and moves authState to Error.
                _uiMessage.value = "Error al conectar con Supabase."
                _authState.value = AuthState.Error("Error al conectar con Supabase.")
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Creates an account once the normalized email is confirmed unused, storing a bcrypt hash with
     * cost 10 (2^10 rounds). The insert uses select() so the new row with its generated id and
     * created_at comes back, then the session is set up as in login.
     */
    fun register(name: String, email: String, password: String) {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                // Check if email already exists
                val normalizedEmail = email.trim().lowercase()
                val existing = ApiClient.postgrestClient
                    .from("users")
                    .select { filter { eq("email", normalizedEmail) } }
                    .decodeList<UserDbRecord>()
                    .firstOrNull()

                // The early return leaves authState unchanged; only the message is posted.
                if (existing != null) {
                    _uiMessage.value = "El correo electrónico ya está registrado."
                    return@launch
                }

                val salt = BCrypt.gensalt(10)
                val hashed = BCrypt.hashpw(password, salt)

                val newUser = mapOf(
                    "name" to name.trim(),
                    "email" to normalizedEmail,
                    "password_hash" to hashed
                )

                // first() throws when the insert returns no row, which lands in the catch below.
                val response = ApiClient.postgrestClient
                    .from("users")
                    .insert(listOf(newUser)) { select() }
                    .decodeList<UserDbRecord>()
                    .first()

                val userObj = AuthUser(response.id, response.name, response.email, response.created_at)
                prefs.saveAuthData(response.email, response.id, response.name, response.email)
                _authState.value = AuthState.Authenticated(userObj)
                checkSubscriptionStatus(response.id)
                unlockUi()
            } catch (e: Exception) {
                Log.e("AppVM", "Register failed: ${e.message}")
                // Unlike login, a failed registration leaves authState as it was.
                _uiMessage.value = "Error al crear la cuenta en Supabase."
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Clears stored auth data and turns the GPS preference off, then empties the group and
     * location lists. The history maps, subscription flags and lock flag keep their values until
     * the next load or check overwrites them.
     */
    fun logout() {
        viewModelScope.launch {
            prefs.clearAuth()
            prefs.setGpsEnabled(false)
            _authState.value = AuthState.Unauthenticated
            _groups.value = emptyList()
            _pendingGroups.value = emptyList()
            _myLocations.value = emptyList()
            _groupMemberLocations.value = emptyList()
            _pendingMembers.value = emptyList()
        }
    }

    // Reads the user's memberships, then loads the approved and pending groups and publishes them.
    fun loadGroups() {
        // Returns without changing anything when no user id is stored.
        viewModelScope.launch {
            try {
                val userId = prefs.getUserId() ?: return@launch

                // A single query fetches every membership of the user; the approved and pending
                // group ids are split from it below.
                val memberRows = ApiClient.postgrestClient
                    .from("group_members")
                    .select(Columns.ALL) { filter { eq("user_id", userId) } }
                    .decodeList<GroupMemberRow>()

                // Fetch approved groups
                val approvedIds = memberRows.filter { it.is_approved }.map { it.group_id }
                // An empty id list is written as an empty result directly, with no request sent.
                if (approvedIds.isEmpty()) {
                    _groups.value = emptyList()
                } else {
                    _groups.value = ApiClient.postgrestClient
                        .from("groups_table")
                        .select(Columns.ALL) { filter { isIn("id", approvedIds) } }
                        .decodeList()
                }

                // Fetch pending join‑request groups
                val pendingIds = memberRows.filter { !it.is_approved }.map { it.group_id }
                if (pendingIds.isEmpty()) {
                    _pendingGroups.value = emptyList()
                } else {
                    _pendingGroups.value = ApiClient.postgrestClient
                        .from("groups_table")
                        .select(Columns.ALL) { filter { isIn("id", pendingIds) } }
                        .decodeList()
                }
            } catch (e: Exception) {
                // Errors are only logged, so both lists keep their previous contents.
                Log.e("AppVM", "loadGroups: ${e.message}")
            }
        }
    }

    // Group creation/joining
    fun createGroup(name: String, code: String, onSuccess: () -> Unit) {
        // Rejects a family code already in use, inserts the group with the user as owner, then
        // adds the owner as an approved member.
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val userId = prefs.getUserId() ?: return@launch
                // joinGroup normalizes codes the same way, so "abc1" entered there finds the group
                // created here as "ABC1".
                val formattedCode = code.trim().uppercase()

                // 1. Check Uniqueness
                val existing = ApiClient.postgrestClient.from("groups_table").select {
                    filter { eq("family_code", formattedCode) }
                }.decodeList<Group>()

                // The early return skips onSuccess; finally still clears isLoading.
                if (existing.isNotEmpty()) {
                    _uiMessage.value = "El código familiar ya está en uso."
                    return@launch
                }

                // 2. Create Group
                val groupInsert = buildJsonObject {
                    put("name", name.trim())
                    put("family_code", formattedCode)
                    put("owner_id", userId)
                }

                // select() returns the inserted row so its generated id can be used for the
                // membership row.
                val newGroups = ApiClient.postgrestClient.from("groups_table")
                    .insert(groupInsert) { select() }
                    .decodeList<Group>()

                // Throws when nothing came back, which is reported as a creation error
                val newGroup = newGroups.first()

                // 3. Join Group (Explicitly adding owner as member)
                val memberInsert = buildJsonObject {
                    // loadGroups reads only group_members and never owner_id, so without this
                    // approved row the owner would not see the new group.
                    put("group_id", newGroup.id)
                    put("user_id", userId)
                    put("is_approved", true)
                }

                ApiClient.postgrestClient.from("group_members").insert(memberInsert)

                _uiMessage.value = "¡Grupo '$name' creado!"
                // loadGroups launches its own coroutine, so onSuccess runs before the refreshed
                // list arrives.
                loadGroups() // Refresh list
                onSuccess()
            } catch (e: Exception) {
                Log.e("AppVM", "Create group error: ${e.message}")
                _uiMessage.value = "Error al crear el grupo"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Join a group by family code
     */
    fun joinGroup(code: String, onSuccess: () -> Unit) {
        // Finds the group by its normalized code and, unless the user already has a membership
        // row, inserts an unapproved one that waits for approveMember.
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val userId = prefs.getUserId() ?: return@launch
                val normalizedCode = code.trim().uppercase()

                // Takes the first match; code uniqueness rests on the check in createGroup.
                val group = ApiClient.postgrestClient
                    .from("groups_table")
                    .select { filter { eq("family_code", normalizedCode) } }
                    .decodeList<Group>()
                    .firstOrNull()

                if (group == null) {
                    _uiMessage.value = "No se encontró ningún grupo con ese código."
                    return@launch
                }

                // The two eq calls are combined with AND, matching only this user's row in this
                // group.
                val existingMembership = ApiClient.postgrestClient
                    .from("group_members")
                    .select { 
                        filter { 
                            eq("group_id", group.id)
                            eq("user_id", userId)
                        }
                    }
                    .decodeList<GroupMemberRow>()
                    .firstOrNull()

                // New rows start unapproved, so the group appears under pendingGroups after the
                // loadGroups call below, not under groups.
                if (existingMembership == null) {
                    val row = buildJsonObject {
                        put("group_id", group.id)
                        put("user_id", userId)
                        put("is_approved", false)
                    }
                    ApiClient.postgrestClient
                        .from("group_members")
                        .insert(listOf(row))
                    
                    _uiMessage.value = "Solicitud de unión enviada."
                    loadGroups()
                    onSuccess()
                } else {
                    // Both duplicate cases only post a message; onSuccess is not called.
                    if (existingMembership.is_approved) {
                        _uiMessage.value = "Ya eres miembro de este grupo."
                    } else {
                        _uiMessage.value = "Ya solicitaste unirte. Esperando aprobación."
                    }
                }
            } catch (e: Exception) {
                Log.e("AppVM", "Join group error: ${e.message}")
                _uiMessage.value = "Error al unirse al grupo"
            } finally {
                _isLoading.value = false
            }
        }
    }

    // ── group locations ─────────────────────────────────────────────
    /** Fetch approved members + their last known location, and the pending members, via Postgrest. */
    fun loadGroupLocations(groupId: Int) {
        // The approved-member locations and the pending list are computed from the same membership
        // query.
        viewModelScope.launch {
            try {
                // 1. Fetch group_members for this group
                val members = ApiClient.postgrestClient
                    .from("group_members")
                    .select { filter { eq("group_id", groupId) } }
                    .decodeList<GroupMemberRow>()

                // These are user ids, which the users query below matches against the id column.
                val approvedIds = members.filter { it.is_approved }.map { it.user_id }
                if (approvedIds.isEmpty()) {
                    _groupMemberLocations.value = emptyList()
                } else {
                    // 2. Fetch approved member profiles
                    val users = ApiClient.postgrestClient
                        .from("users")
                        .select(Columns.list("id", "name", "email")) {
                            // Members whose users row is absent drop out, because the result is
                            // mapped over the fetched users and not over the ids.
                            filter { isIn("id", approvedIds) }
                        }
                        .decodeList<AuthUser>()

                    // 3. Getting latest location per member
                    _groupMemberLocations.value = users.map { user ->
                        val loc = ApiClient.postgrestClient
                            .from("locations")
                            .select {
                                // One request per approved member: descending order with limit 1
                                // yields that member's newest record, so a group of five members
                                // costs five location queries.
                                filter { eq("user_id", user.id) }
                                order("recorded_at", Order.DESCENDING)
                                limit(1)
                            }
                            .decodeList<LocationRecord>()
                            .firstOrNull()
                        // loc is null for a member who has never recorded a location.
                        MemberLocation(user, loc)
                    }
                }

                // 4. Fetch pending members
                val pendingIds = members.filter { !it.is_approved }.map { it.user_id }
                if (pendingIds.isEmpty()) {
                    _pendingMembers.value = emptyList()
                } else {
                    val pUsers = ApiClient.postgrestClient
                        .from("users")
                        .select(Columns.list("id", "name", "email")) {
                            filter { isIn("id", pendingIds) }
                        }
                        .decodeList<AuthUser>()
                    // Pending members are mapped from their users rows, so only users found by the
                    // query above appear.
                    _pendingMembers.value = pUsers.map { u ->
                        val m = members.first { it.user_id == u.id }
                        // The first lookup cannot fail because every pending user id came from
                        // members; the last argument is always 0 here.
                        GroupMemberDetail(u.id, u.name, u.email, m.joined_at, 0)
                    }
                }

            } catch (e: Exception) {
                // An exception partway through leaves any flow not yet written holding its
                // previous value.
                Log.e("AppVM", "loadGroupLocations: ${e.message}")
            }
        }
    }

    // Loads the last seven days of locations for the approved members of a group, keyed by user id.
    fun loadGroupHistory(groupId: Int) {
        // Members with no approved membership produce an empty map without querying locations.
        viewModelScope.launch {
            try {
                val members = ApiClient.postgrestClient.from("group_members")
                    .select { filter { eq("group_id", groupId) } }
                    .decodeList<GroupMemberRow>()
                val approvedIds = members.filter { it.is_approved }.map { it.user_id }
                if (approvedIds.isEmpty()) {
                    _groupHistoryLocations.value = emptyMap()
                    return@launch
                }
                // The window starts exactly seven days before the current moment, not at midnight.
                val cal = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -7) }
                // The cutoff is written in UTC as "yyyy-MM-dd HH:mm:ss" with no zone suffix, and
                // the server compares it with recorded_at.
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }
                val weekAgo = sdf.format(cal.time)
                val allLocs = ApiClient.postgrestClient.from("locations")
                    .select {
                        filter {
                            isIn("user_id", approvedIds)
                            // gte keeps the bound inclusive, so a record stamped exactly at the
                            // cutoff is included.
                            gte("recorded_at", weekAgo)
                        }
                        order("recorded_at", Order.DESCENDING)
                    }
                    .decodeList<LocationRecord>()
                // groupBy keeps encounter order, so each member's list stays newest first.
                _groupHistoryLocations.value = allLocs.groupBy { it.user_id }
            } catch (e: Exception) {
                Log.e("AppVM", "loadGroupHistory error: ${e.message}")
            }
        }
    }

    // Actions
    fun loadGroupHistoryForDate(groupId: Int, dateStr: String) {
        // Like loadGroupHistory but for one day; dateStr is used verbatim and should be in
        // "yyyy-MM-dd" form for the bounds below.
        viewModelScope.launch {
            try {
                // Get the group's members, then keep the approved ones
                val memberRows = ApiClient.postgrestClient.from("group_members")
                    .select(Columns.ALL) {
                        filter {
                            eq("group_id", groupId)
                        }
                    }
                    .decodeList<GroupMemberRow>()
                val approvedIds = memberRows.filter { it.is_approved }.map { it.user_id }
                if (approvedIds.isEmpty()) {
                    _customDateHistoryLocations.value = emptyMap()
                    return@launch
                }
                // The bounds are plain strings with no zone conversion, unlike loadGroupHistory,
                // which formats its cutoff in UTC.
                val startDate = "$dateStr 00:00:00"
                val endDate = "$dateStr 23:59:59"

                val allLocations = ApiClient.postgrestClient.from("locations")
                    .select(Columns.ALL) {
                        filter {
                            isIn("user_id", approvedIds)
                            // One and(...) group: the client sends only the first filter of a column.
                            and {
                                gte("recorded_at", startDate)
                                lte("recorded_at", endDate)
                            }
                        }
                        order("recorded_at", Order.DESCENDING)
                    }
                    .decodeList<LocationRecord>()
                // Members with no records that day have no key in the map.
                _customDateHistoryLocations.value = allLocations.groupBy { it.user_id }
            } catch (e: Exception) {
                Log.e("AppVM", "loadGroupHistoryForDate error: ${e.message}")
            }
        }
    }

    fun kickMember(groupId: Int, memberUserId: Int) {
        // Deletes the member's row whatever its approval state, then refreshes the live and
        // seven-day views of the group.
        viewModelScope.launch {
            try {
                ApiClient.postgrestClient.from("group_members")
                    .delete {
                        filter {
                            eq("group_id", groupId)
                            eq("user_id", memberUserId)
                        }
                    }
                _uiMessage.value = "Miembro eliminado del grupo."
                // Reload history and live locations for this group
                loadGroupLocations(groupId)
                // Both reloads launch their own coroutines and run concurrently; the single-day
                // history map is not refreshed here.
                loadGroupHistory(groupId)
            } catch (e: Exception) {
                Log.e("AppVM", "kickMember error: ${e.message}")
                _uiMessage.value = "Error al eliminar miembro."
            }
        }
    }

    // Group-leaving and account-deletion actions, which remove rows through the Postgrest
    // client and report the outcome.
    fun leaveGroup(groupId: Int, onComplete: (Boolean) -> Unit) {
        // Removes only the current user's membership row; the groups flow is not reloaded here.
        viewModelScope.launch {
            try {
                // With no stored user id the coroutine ends without calling onComplete.
                val userId = prefs.getUserId() ?: return@launch
                ApiClient.postgrestClient.from("group_members").delete {
                    filter {
                        eq("group_id", groupId)
                        eq("user_id", userId)
                    }
                }
                _uiMessage.value = "Has salido del grupo."
                onComplete(true)
            } catch (e: Exception) {
                Log.e("AppVM", "leaveGroup error: ${e.message}")
                _uiMessage.value = "Error al salir del grupo."
                onComplete(false)
            }
        }
    }

    fun deleteAccount(onComplete: (Boolean) -> Unit) {
        // Deletes the user's rows in order: locations, memberships, and only then the users row,
        // so rows holding the user id are gone before the user itself.
        viewModelScope.launch {
            _isLoading.value = true
            try {
                // With no stored user id the coroutine ends without calling onComplete; finally
                // still clears isLoading.
                val userId = prefs.getUserId() ?: return@launch
                ApiClient.postgrestClient.from("locations").delete {
                    filter {
                        eq("user_id", userId)
                    }
                }

                ApiClient.postgrestClient.from("group_members").delete {
                    filter {
                        eq("user_id", userId)
                    }
                }

                ApiClient.postgrestClient.from("users").delete {
                    filter {
                        eq("id", userId)
                    }
                }
                // logout launches its own coroutine, so onComplete may run before the session data
                // and lists are cleared.
                logout()

                _uiMessage.value = "Cuenta eliminada correctamente."
                onComplete(true)

            } catch (e: Exception) {
                Log.e("AppVM", "deleteAccount error: ${e.message}")
                _uiMessage.value = "Error al eliminar la cuenta."
                onComplete(false)
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun approveMember(groupId: Int, userId: Int) {
        // Flips is_approved on the matching membership row, then reloads so the user moves from
        // pendingMembers into groupMemberLocations.
        viewModelScope.launch {
            try {
                val updatePayload = buildJsonObject {
                    put("is_approved", true)
                }
                ApiClient.postgrestClient.from("group_members").update(updatePayload) {
                    filter {
                        eq("group_id", groupId)
                        eq("user_id", userId)
                    }
                }
                _uiMessage.value = "Miembro aprobado."
                loadGroupLocations(groupId)
            } catch (e: Exception) {
                Log.e("AppVM", "approveMember error: ${e.message}")
                _uiMessage.value = "Error al aprobar miembro."
            }
        }
    }

    fun rejectMember(groupId: Int, userId: Int) {
        // Deletes the pending row just as kickMember does, but refreshes only the live and pending
        // lists.
        viewModelScope.launch {
            try {
                ApiClient.postgrestClient.from("group_members").delete {
                    filter {
                        eq("group_id", groupId)
                        eq("user_id", userId)
                    }
                }
                _uiMessage.value = "Solicitud rechazada."
                loadGroupLocations(groupId)
            } catch (e: Exception) {
                Log.e("AppVM", "rejectMember error: ${e.message}")
                _uiMessage.value = "Error al rechazar miembro."
            }
        }
    }

    fun loadMyLocations() {
        // Loads the current user's own trail for the last seven days.
        viewModelScope.launch {
            try {
                val userId = prefs.getUserId() ?: return@launch
                val calendar = Calendar.getInstance()
                calendar.add(Calendar.DAY_OF_YEAR, -7)
                // The literal 'Z' is only correct because the formatter is set to UTC below.
                // Without it, local time would be sent labelled as UTC and shift the window.
                val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault())
                sdf.timeZone = TimeZone.getTimeZone("UTC")
                val sevenDaysAgoStr = sdf.format(calendar.time)

                val result = ApiClient.postgrestClient.from("locations")
                    .select {
                        filter {
                            eq("user_id", userId)
                            gte("recorded_at", sevenDaysAgoStr)
                        }
                        order("recorded_at", Order.DESCENDING)
                        // With descending order, the cap keeps the 1500 newest records inside the
                        // window and drops older ones.
                        limit(1500)
                    }
                    .decodeList<LocationRecord>()
                _myLocations.value = result
            } catch (e: Exception) {
                Log.e("AppVM", "loadMyLocations: ${e.message}")
            }
        }
    }

    /**
     * Only stores the value and posts a notice; nothing in this class reads serverUrl to choose
     * the backend.
     */
    fun saveServerUrl(url: String) {
        viewModelScope.launch {
            prefs.saveServerUrl(url)
            _uiMessage.value = "Configuración local deshabilitada. Conectado a Supabase."
        }
    }

    /**
     * Persists the flag; gpsEnabled reflects the change through the preferences flow.
     */
    fun setGpsEnabled(enabled: Boolean) {
        viewModelScope.launch {
            prefs.setGpsEnabled(enabled)
        }
    }

    fun checkSubscriptionStatus(userId: Int) {
        // Picks the first record, in returned order, whose status is active, trialing or testing
        // and whose end date has not passed, then refreshes the group restriction.
        viewModelScope.launch {
            try {
                val result = ApiClient.postgrestClient.from("subscriptions")
                    .select { filter { eq("user_id", userId) } }
                val subs = result.decodeList<SubscriptionRecord>()
                val now = java.util.Date()
                val activeSub = subs.firstOrNull { s ->
                    (s.status == "active" || s.status == "trialing" || s.status == "testing") && try {
                        // Database end_date might be in various formats. Use a more flexible parser.
                        val cleanDate = s.end_date.replace("Z", "").split("+")[0].split(".")[0]
                        // A value like "YYYY-MM-DDT12:00:00.000000+00:00" loses "Z", then
                        // everything after "+", then the fraction after ".", leaving
                        // "YYYY-MM-DDT12:00:00", which selects the 'T' pattern; a value with a
                        // space selects the other.
                        val format = if (cleanDate.contains("T")) "yyyy-MM-dd'T'HH:mm:ss" else "yyyy-MM-dd HH:mm:ss"
                        // No time zone is set on this formatter, so end_date is read in the
                        // device's default zone, unlike the UTC parse of created_at below.
                        val sdf = java.text.SimpleDateFormat(format, java.util.Locale.getDefault())
                        // An unparseable end date counts as still valid
                        val endDate = sdf.parse(cleanDate)
                        endDate == null || endDate.after(now)
                    } catch (e: Exception) { true }
                }
                _subscriptionRecord.value = activeSub
                _subscriptionActive.value = activeSub != null
                
                // Must come after the flags are written, because it reads _subscriptionActive.
                updateGroupAccessRestriction()
            } catch (e: Exception) {
                android.util.Log.e("AppVM", "Failed to check subscription status: ${e.message}")
            }
        }
    }

    /**
     * Runs synchronously on the caller's thread and sets false on every early exit, so the
     * restriction applies only to an authenticated, unsubscribed user with a parseable creation
     * time.
     */
    fun updateGroupAccessRestriction() {
        val user = (_authState.value as? AuthState.Authenticated)?.user ?: run {
            _isGroupAccessRestricted.value = false
            return
        }
        val isSubscribed = _subscriptionActive.value
        if (isSubscribed) {
            _isGroupAccessRestricted.value = false
            return
        }

        val createdAtStr = user.created_at ?: run {
            _isGroupAccessRestricted.value = false
            return
        }

        try {
            // Supabase timestamps: "2024-01-01T12:00:00.000000+00:00" or "2024-01-01T12:00:00Z"
            // We'll use a simple parser that handles ISO formats
            val cleanDate = createdAtStr.replace("Z", "").split("+")[0].split(".")[0].replace("T", " ")
            // The cleaned value has its 'T' replaced by a space so one pattern covers both
            // separators, and it is parsed as UTC.
            val sdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
            sdf.timeZone = java.util.TimeZone.getTimeZone("UTC")
            val createdDate = sdf.parse(cleanDate) ?: run {
                _isGroupAccessRestricted.value = false
                return
            }
            // 24 * 60 * 60 * 1000 = 86,400,000 ms.
            val oneDayMs = 24 * 60 * 60 * 1000L
            val now = java.util.Date()
            // An account created 25 hours ago gives 90,000,000 ms, more than 86,400,000, so access
            // is restricted; at 23 hours it stays open.
            _isGroupAccessRestricted.value = now.time - createdDate.time > oneDayMs
        } catch (e: Exception) {
            android.util.Log.e("AppVM", "Failed to parse created_at: ${e.message}")
            _isGroupAccessRestricted.value = false
        }
    }

    /**
     * Redeem a promo code
     */
    fun redeemPromoCode(code: String, onSuccess: () -> Unit) {
        // Validation runs before any coroutine starts, so messages for these cases appear
        // immediately with no request sent.
        val currentState = _authState.value
        if (currentState !is AuthState.Authenticated) {
            _uiMessage.value = "Debes iniciar sesión primero."
            return
        }

        val userId = currentState.user.id
        val cleanCode = code.trim().uppercase()
        // A code made only of spaces becomes empty after trim and is rejected here.
        if (cleanCode.isEmpty()) {
            _uiMessage.value = "Por favor ingresa un código."
            return
        }

        viewModelScope.launch {
            _isLoading.value = true
            try {
                // 1. Fetch promo code record
                val records = ApiClient.postgrestClient.from("promo_codes")
                    .select {
                        filter {
                            eq("code", cleanCode)
                            eq("is_used", false)
                        }
                    }
                    .decodeList<PromoCodeRecord>()

                // Only unused rows matched the query, so a spent or unknown code ends here with
                // the same message.
                val promo = records.firstOrNull()
                if (promo == null) {
                    _uiMessage.value = "Código inválido o ya utilizado."
                    return@launch
                }

                // 2. Mark as used
                val nowStr = run {
                    // One UTC timestamp serves as both used_at and start_date below.
                    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault())
                    sdf.timeZone = TimeZone.getTimeZone("UTC")
                    sdf.format(Date())
                }
                val updatePromoPayload = mapOf(
                    "is_used" to true,
                    "used_by_user_id" to userId,
                    "used_at" to nowStr
                )
                // The code is marked used, tied to this user, before the subscription is written.
                ApiClient.postgrestClient.from("promo_codes").update(updatePromoPayload) {
                    filter { eq("id", promo.id) }
                }

                // 3. Generate new Subscription
                val calendar = Calendar.getInstance()
                // The end date is the current moment plus duration_days; a value of 30 ends thirty
                // days from now.
                calendar.add(Calendar.DAY_OF_YEAR, promo.duration_days)
                val endDateStr = run {
                    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault())
                    sdf.timeZone = TimeZone.getTimeZone("UTC")
                    sdf.format(calendar.time)
                }

                // Token and order strings are built from the code, the user id and the current
                // millis; the two currentTimeMillis calls are separate and may differ by a
                // millisecond.
                val subPayload = mapOf(
                    "user_id" to userId,
                    "status" to "active",
                    "plan_type" to promo.plan_type,
                    "start_date" to nowStr,
                    "end_date" to endDateStr,
                    "google_purchase_token" to "promo_${cleanCode}_${userId}_${System.currentTimeMillis()}",
                    "google_order_id" to "promo_${cleanCode}_${userId}_${System.currentTimeMillis()}"
                )

                // Update the user's existing subscription, or insert one if none exists
                val existingLogs = ApiClient.postgrestClient.from("subscriptions")
                    .select {
                        filter { eq("user_id", userId) }
                    }
                    .decodeList<SubscriptionRecord>()

                // If the user already has subscription rows, all of them are overwritten with this
                // payload; otherwise one row is inserted.
                if (existingLogs.isNotEmpty()) {
                    ApiClient.postgrestClient.from("subscriptions").update(subPayload) {
                        filter { eq("user_id", userId) }
                    }
                } else {
                    ApiClient.postgrestClient.from("subscriptions").insert(subPayload)
                }

                // Any plan_type other than "yearly" is shown with the monthly label.
                _uiMessage.value = "Código redimido: Plan ${if (promo.plan_type == "yearly") "Anual" else "Mensual"}"
                // Recomputes subscriptionActive and the group restriction from the row just
                // written.
                checkSubscriptionStatus(userId)
                onSuccess()
            } catch (e: Exception) {
                Log.e("AppVM", "Failed to redeem promo code: ${e.message}")
                _uiMessage.value = "Error al procesar el código promocional."
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Mock in-app subscription activator for testing Free Tier.
     * Populates subscription for 1 year with status "testing".
     */
    fun activateDeveloperTestSubscription() {
        // Like redeemPromoCode, it checks sign-in before launching and writes or overwrites the
        // user's subscription rows.
        val auth = _authState.value
        if (auth !is AuthState.Authenticated) {
            _uiMessage.value = "Debes iniciar sesión primero."
            return
        }
        val userId = auth.user.id

        viewModelScope.launch {
            _isLoading.value = true
            try {
                val client = ApiClient.postgrestClient
                val existingList = client.from("subscriptions").select {
                    filter { eq("user_id", userId) }
                }.decodeList<SubscriptionRecord>()

                val cal = Calendar.getInstance()
                // The end date is one year from now, formatted in UTC with a literal 'Z'.
                cal.add(Calendar.YEAR, 1)
                val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault())
                sdf.timeZone = TimeZone.getTimeZone("UTC")
                val oneYearForwardIso = sdf.format(cal.time)
                val nowIso = sdf.format(Date())

                // "testing" is one of the three statuses checkSubscriptionStatus accepts, so this
                // record makes subscriptionActive true.
                val values = mapOf<String, Any?>(
                    "user_id" to userId,
                    "status" to "testing",
                    "plan_type" to "free_tier",
                    "start_date" to nowIso,
                    "end_date" to oneYearForwardIso,
                    "google_purchase_token" to "mock_token_${userId}_${System.currentTimeMillis()}",
                    "google_order_id" to "mock_order_${userId}_${System.currentTimeMillis()}"
                )

                if (existingList.isNotEmpty()) {
                    client.from("subscriptions").update(values) {
                        filter { eq("user_id", userId) }
                    }
                } else {
                    client.from("subscriptions").insert(values)
                }

                _uiMessage.value = "Suscripción de prueba activada con éxito (1 año)."
                checkSubscriptionStatus(userId)
            } catch (e: Exception) {
                android.util.Log.e("AppVM", "Failed to activate test subscription: ${e.message}")
                _uiMessage.value = "Error al activar suscripción de prueba."
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun registerGooglePlaySubscription(purchase: Purchase, planType: String) {
        // Returns silently when no user is authenticated, with no message posted.
        val userId = (_authState.value as? AuthState.Authenticated)?.user?.id ?: run {
            return
        }

        viewModelScope.launch {
            // Calls the three-argument form, whose parameter order differs from this method's
            // (planType first, then purchase, then userId), inside viewModelScope.
            registerGooglePlaySubscription(planType, purchase, userId)
        }
    }

    fun loginWithGoogle(email: String, name: String) {
        // Signs in by email alone, creating a users row on first use, then sets up the session the
        // same way login does.
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val cleanEmail = email.trim().lowercase()
                // Check if user exists
                val result = ApiClient.postgrestClient.from("users")
                    .select { filter { eq("email", cleanEmail) } }
                var user = result.decodeList<UserDbRecord>().firstOrNull()

                // If not exists, create user
                if (user == null) {
                    // New accounts get a bcrypt hash of a string containing a random UUID, so no
                    // password is known that would match it in login.
                    val dummyHash = BCrypt.hashpw("GOOGLE_OAUTH_USER_NO_PASSWORD_${UUID.randomUUID()}", BCrypt.gensalt(10))
                    val insertResult = ApiClient.postgrestClient.from("users")
                        .insert(mapOf(
                            "name" to name.trim(),
                            "email" to cleanEmail,
                            "password_hash" to dummyHash
                        )) { select() }
                    // first() throws when the insert returns nothing, which lands in the catch
                    // below.
                    user = insertResult.decodeList<UserDbRecord>().first()
                }

                // user is non-null here, either found by the lookup or just inserted.
                val authUser = AuthUser(id = user.id, name = user.name, email = user.email, created_at = user.created_at)
                prefs.saveAuthData(user.email, user.id, user.name, user.email)
                _authState.value = AuthState.Authenticated(authUser)
                checkSubscriptionStatus(user.id)
                unlockUi()

            } catch (e: Exception) {
                Log.e("AppVM", "Google login failed: ${e.message}")
                _uiMessage.value = "Error al iniciar sesión con Google."
                _authState.value = AuthState.Error("Error al iniciar sesión con Google.")
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * The app update check: fetches the remote minimum version code and flags a forced update.
     */
    fun checkAppUpdate() {
        // Runs on Dispatchers.IO because URL.readText blocks; writing MutableStateFlow.value from
        // that thread is allowed.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // The setting familytracker.updateUrl points the check at another server.
                val url = java.net.URL(System.getProperty("familytracker.updateUrl") ?: "https://updates.example/version.json")
                val jsonText = url.readText()
                val jsonElement = Json.parseToJsonElement(jsonText)
                val jsonObject = jsonElement.jsonObject
                // A missing field counts as minimum version code 1
                val minRequired = jsonObject["minRequiredVersionCode"]?.jsonPrimitive?.int ?: 1
                
                val currentLocalVersionCode = 3
                // Compared against the fixed local value 3: a remote minimum of 4 sets
                // needsUpdate, while 3 or less passes.
                if (minRequired > currentLocalVersionCode) {
                    _needsUpdate.value = true
                    Log.i("AppVM", "Forced update required: remote minRequired=$minRequired, local=$currentLocalVersionCode")
                } else {
                    Log.i("AppVM", "Update check passed: remote minRequired=$minRequired, local=$currentLocalVersionCode")
                }
            } catch (e: Exception) {
                // On any failure needsUpdate stays false, so the app keeps working without the
                // check.
                Log.e("AppVM", "Failed to check update: ${e.message}")
            }
        }
    }

    /**
     * Resets the message so the same text can be shown again later.
     */
    fun clearMessage() {
        _uiMessage.value = null
    }
}
