/*
 * Shows one family group on a Google map, with each member's latest position, a coloured trail of
 * that member's location history for a chosen day, and a scrollable member panel. The view model's
 * flows are collected as state and drive what is drawn. Loads run on entry, every 30 seconds and
 * from the refresh button. The day filter either narrows the general history locally by a day
 * offset, or shows history that the view model loads for a picked calendar date. Local state
 * (selected member, day offset, custom date, dialog flags) decides which chip is highlighted and
 * which confirmation dialog is open. Two helpers turn palette colours into marker hues and backend
 * timestamps into local time text.
 */
package com.example.familytracker.ui

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.LocationOff
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.familytracker.network.AuthUser
import com.example.familytracker.network.Group
import com.example.familytracker.network.LocationRecord
import com.example.familytracker.network.MemberLocation
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.Circle
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapType
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.Polyline
import com.google.maps.android.compose.rememberCameraPositionState
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ─────────────────────────────────────────────────────────────────────────────
// MapScreen – Mapa con marcadores, expulsión y filtro por día
// ─────────────────────────────────────────────────────────────────────────────
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MapScreen(
    viewModel: AppViewModel,
    group: Group,
    onBack: () -> Unit
) {
    // Each collected flow recomposes the screen when the view model publishes a new value.
    // groupMemberLocations feeds both the map loop and the bottom list in the same order, which is
    // why both can use the list index to pick the same palette colour.
    val groupMemberLocations by viewModel.groupMemberLocations.collectAsState()
    val groupHistoryLocations by viewModel.groupHistoryLocations.collectAsState()
    val customDateHistoryLocations by viewModel.customDateHistoryLocations.collectAsState()
    val authState by viewModel.authState.collectAsState()
    // currentUserId is null unless authState is AuthState.Authenticated, so isOwner is false until
    // a user is known. That hides the kick buttons and pending requests and shows the leave action
    // instead.
    val currentUserId = (authState as? AuthState.Authenticated)?.user?.id
    val isOwner = currentUserId != null && currentUserId == group.owner_id

    // Set by tapping a marker or a list row and read only by the list to highlight a row. Rows are
    // matched by user id rather than by object, so a refreshed MemberLocation for the same user
    // stays highlighted.
    var selectedMember by remember { mutableStateOf<MemberLocation?>(null) }
    // This scope is tied to the composition and lets the list row's click handler, which is not a
    // suspend context, run the suspending camera animation.
    val scope = rememberCoroutineScope()

    // Estado del filtro de fecha
    var selectedDayOffset by remember { mutableStateOf(0) } // 0 = hoy, 1 = ayer, etc.
    // A chip's position in this list is its day offset: tapping the chip at index 3 sets
    // selectedDayOffset to 3, meaning three days before today. The seven entries give offsets 0 to
    // 6.
    val days = listOf("Hoy", "Ayer", "Hace 2 d", "Hace 3 d", "Hace 4 d", "Hace 5 d", "Hace 6 d")

    // Filtro por fecha específica
    var showDatePicker by remember { mutableStateOf(false) }
    // Holds the picked date as yyyy-MM-dd, or null while a preset chip is in use. When it is
    // non-null it overrides selectedDayOffset in the history filter, and no preset chip is drawn
    // as selected.
    var customSelectedDateStr by remember { mutableStateOf<String?>(null) }

    // Estado para el diálogo de expulsión
    var memberToKick by remember { mutableStateOf<AuthUser?>(null) }

    // Estado para el diálogo de salida del grupo
    var showLeaveConfirm by remember { mutableStateOf(false) }

    // Carga inicial
    LaunchedEffect(group.id) {
        // Runs once on entry and again only if group.id changes. These two loads supply
        // groupMemberLocations and groupHistoryLocations, which the markers, trails and list read.
        viewModel.loadGroupLocations(group.id)
        viewModel.loadGroupHistory(group.id)
    }

    // Polling cada 30s
    LaunchedEffect(group.id) {
        // Loops until the screen leaves composition or group.id changes; either event cancels the
        // coroutine while it waits in delay. The custom-date history is not reloaded here, so a
        // picked date's trail only updates from the refresh button or a new pick.
        while (true) {
            // 30000 ms is 30 seconds, so the first poll comes 30 s after entry; the effect above
            // handles the first load.
            delay(30000)
            viewModel.loadGroupLocations(group.id)
            viewModel.loadGroupHistory(group.id)
        }
    }

    // Filtrar el historial localmente según el día seleccionado O la fecha personalizada
    val filteredHistoryByMember: Map<Int, List<LocationRecord>> = remember(
        groupHistoryLocations,
        customDateHistoryLocations,
        selectedDayOffset,
        customSelectedDateStr
    ) {
        // The remember keys rerun this filtering only when one of the two history maps or either
        // filter value changes, not on unrelated recompositions such as a marker tap. In the
        // custom-date branch the records are sorted but not filtered, so that map is expected to
        // hold only the chosen day. Sorting by recorded_at compares strings, which gives
        // chronological order only while all timestamps share one format.
        if (customSelectedDateStr != null) {
            // Historial de la fecha personalizada, sólo ordenamos
            customDateHistoryLocations.mapValues { (_, records) ->
                records.sortedBy { it.recorded_at }
            }
        } else {
            // The target day is built in the device's default time zone: offset 0 gives today's
            // local date, offset 1 gives yesterday's.
            val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val calendar = Calendar.getInstance()
            // Calendar.add on DAY_OF_YEAR rolls across month and year ends, so offset 1 on the
            // first day of a year gives the last day of the previous year.
            calendar.add(Calendar.DAY_OF_YEAR, -selectedDayOffset)
            val targetDateStr = fmt.format(calendar.time)

            // Formateador para leer el timestamp del backend como UTC
            val parserFmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            // Timestamps are read as UTC and then formatted by fmt in the local zone, so each
            // record is compared by the local day it happened on. A record written late in the UTC
            // day can land on the next or previous local day.
            parserFmt.timeZone = TimeZone.getTimeZone("UTC")

            // Keeps one entry per member id. A member whose records all fall on other days keeps
            // an empty list instead of being dropped, so only the trail disappears and the latest
            // marker stays. The cleaning below matches formatTime, so a timestamp that shows a
            // formatted time in the UI also parses here.
            groupHistoryLocations.mapValues { (_, records) ->
                records.filter { record ->
                    val rawTime = record.recorded_at
                        .replace("T", " ")
                        .substringBefore("+")
                        .substringBefore("Z")
                        .substringBefore(".")
                        .trim()
                    // SimpleDateFormat.parse throws on text it cannot read. Catching that turns a
                    // malformed timestamp into null for that record instead of stopping the whole
                    // filter.
                    val parsedDate = try { parserFmt.parse(rawTime) } catch (_: Exception) { null }
                    if (parsedDate != null) {
                        // Both sides are local yyyy-MM-dd strings, so the match is an exact
                        // calendar-day comparison.
                        fmt.format(parsedDate) == targetDateStr
                    } else {
                        // For unparseable timestamps the raw text is kept only if it literally
                        // contains the local target date. That comparison ignores time zones
                        // entirely.
                        record.recorded_at.contains(targetDateStr)
                    }
                }.sortedBy { it.recorded_at }
            }
        }
    }

    // The camera starts on this point at zoom 10 and stays there until a member with a location
    // arrives.
    val defaultLocation = LatLng(4.7110, -74.0721)
    // rememberCameraPositionState keeps the camera across recompositions; its initializer runs
    // only on the first composition.
    val cameraPositionState = rememberCameraPositionState {
        position = CameraPosition.fromLatLngZoom(defaultLocation, 10f)
    }

    // Centrar en el primer miembro con ubicación
    var centred by remember(group.id) { mutableStateOf(false) }
    // centred is remembered per group.id, so opening another group allows one new automatic
    // centring. The effect restarts every time a new member list is published, including each
    // 30-second poll.
    LaunchedEffect(groupMemberLocations) {
        // This picks the first member in list order that has a latest_location. It centres once
        // per group, so a later refresh leaves the user's own view or selection alone.
        val firstActive = groupMemberLocations.firstNotNullOfOrNull { it.latest_location }
        // The flag is set before the suspending animate. If a new list arrives mid-animation and
        // restarts the effect, the restarted run sees centred already true and does not animate
        // again.
        if (firstActive != null && !centred) {
            centred = true
            cameraPositionState.animate(
                CameraUpdateFactory.newLatLngZoom(
                    LatLng(firstActive.latitude, firstActive.longitude), 13f
                )
            )
        }
    }

    // Colours are picked by member position modulo the palette size. With six entries, the seventh
    // member (index 6) gets the first colour again.
    val memberColors = listOf(
        AndroidColor.rgb(79, 195, 247),
        AndroidColor.rgb(76, 175, 80),
        AndroidColor.rgb(255, 167, 38),
        AndroidColor.rgb(236, 64, 122),
        AndroidColor.rgb(171, 71, 188),
        AndroidColor.rgb(38, 198, 218)
    )

    // The top bar shows the group name and family code. Its actions depend on ownership:
    // non-owners get a leave button, and everyone gets the manual refresh.
    Scaffold(
        containerColor = Color(0xFF0D1B2A),
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(group.name, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Text("Código: ${group.family_code}", color = Color(0xFF90CAF9), fontSize = 11.sp)
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // Only calls onBack; what going back does is up to the caller.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver")
                    }
                },
                actions = {
                    // Solo mostrar icono de salir si el usuario NO es el propietario
                    if (!isOwner) {
                        // This only opens the confirmation dialog at the end of the screen;
                        // nothing is sent until it is confirmed. Owners get no leave action here.
                        IconButton(onClick = { showLeaveConfirm = true }) {
                            Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = "Salir del grupo")
                        }
                    }
                    IconButton(onClick = {
                        viewModel.loadGroupLocations(group.id)
                        viewModel.loadGroupHistory(group.id)
                        customSelectedDateStr?.let { viewModel.loadGroupHistoryForDate(group.id, it) }
                    }) {
                        // The manual refresh reloads locations and general history, plus the
                        // picked date's history when one is set, which the polling loop never
                        // reloads.
                        Icon(Icons.Default.MyLocation, contentDescription = "Actualizar")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF1B2838))
            )
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {

            // ── MAPA ──────────────────────────────────────────────────────
            GoogleMap(
                modifier = Modifier.fillMaxSize(),
                cameraPositionState = cameraPositionState,
                properties = MapProperties(
                    mapType = MapType.NORMAL
                ),
                uiSettings = MapUiSettings(myLocationButtonEnabled = false, zoomControlsEnabled = true)
            ) {
                // Rastros y marcadores de miembros
                groupMemberLocations.forEachIndexed { index, member ->
                    val colorInt = memberColors[index % memberColors.size]
                    // colorInt stays an Android int because hueFromRgb needs it for the marker
                    // pin, while the Compose Color is used for the polyline and circles.
                    val color = Color(colorInt)
                    // History is looked up by user id. A member with no entry gets an empty list
                    // and is drawn with only the latest-location marker.
                    val historyOfMember = filteredHistoryByMember[member.user.id] ?: emptyList()
                    // The points keep the filter's sorted order, so the polyline joins positions
                    // in recorded_at order.
                    val points = historyOfMember.map { LatLng(it.latitude, it.longitude) }

                    // Dibujar línea de recorrido
                    if (points.size > 1) {
                        // A trail needs at least two points. With zero or one record for the day,
                        // no line, start marker or circles are drawn.
                        Polyline(
                            points = points,
                            color = color,
                            width = 6f
                        )

                        // Punto de inicio del recorrido (marcador verde fijo para destacar)
                        Marker(
                            state = MarkerState(position = points.first()),
                            title = "${member.user.name} (Inicio)",
                            snippet = "Inicio de ruta: ${formatTime(historyOfMember.first().recorded_at)}",
                            icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)
                        )

                        // Puntos intermedios de recorrido (Círculos)
                        historyOfMember.forEachIndexed { i, rec ->
                            if (i > 0 && i < historyOfMember.size - 1) {
                                // Circles are drawn for every record except the first and last:
                                // with 5 records, indices 1, 2 and 3 get a circle. The first
                                // record has the green start marker instead. The radius is in
                                // metres, so the dots scale with map zoom.
                                Circle(
                                    center = LatLng(rec.latitude, rec.longitude),
                                    radius = 12.0,
                                    fillColor = color,
                                    strokeColor = Color.White,
                                    strokeWidth = 2f
                                )
                            }
                        }
                    }

                    // Marcador de última ubicación conocida
                    member.latest_location?.let { loc ->
                        val markerState = MarkerState(position = LatLng(loc.latitude, loc.longitude))
                        // The pin's hue comes from the member's palette colour, so it matches the
                        // trail and the list avatar. Returning false from onClick lets the map
                        // still do its default marker handling (info window and camera move) after
                        // the selection is recorded.
                        Marker(
                            state = markerState,
                            title = member.user.name,
                            snippet = "Última ubicación: ${formatTime(loc.recorded_at)}",
                            icon = BitmapDescriptorFactory.defaultMarker(hueFromRgb(colorInt)),
                            onClick = {
                                selectedMember = member
                                false
                            }
                        )
                    }
                }
            }

            // ── BARRA DE SELECTOR DE DÍA ──────────────────────────────────
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp)
                    .align(Alignment.TopCenter),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A single LazyRow fills the bar, so the seven presets and the date chip scroll
                // sideways when they do not fit.
                LazyRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Each chip's index doubles as its day offset, so nothing else maps labels to
                    // days.
                    itemsIndexed(days) { index, dayName ->
                        val isSelected = selectedDayOffset == index && customSelectedDateStr == null
                        // A chip is drawn as selected only when its index matches the offset and
                        // no custom date is set.
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(12.dp))
                                .background(
                                    if (isSelected) Color(0xFF4FC3F7)
                                    else Color(0xEE1B2838)
                                )
                                .clickable {
                                    // Clearing the custom date is what returns the filter to the
                                    // offset branch. Without this, the picked date would keep
                                    // overriding the preset.
                                    selectedDayOffset = index
                                    customSelectedDateStr = null // Resetear fecha personalizada al seleccionar los presets
                                }
                                .padding(horizontal = 12.dp, vertical = 6.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Texto descriptivo limpio
                                Text(
                                    text = dayName,
                                    color = if (isSelected) Color(0xFF0D1B2A) else Color(0xFF90CAF9),
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }

                    // Botón para seleccionar fecha personalizada
                    item {
                        // The date chip is highlighted whenever a date has been picked, and its
                        // label shows that date instead of the placeholder.
                        val isCustomSelected = customSelectedDateStr != null
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(12.dp))
                                .background(
                                    if (isCustomSelected) Color(0xFF4FC3F7)
                                    else Color(0xEE1B2838)
                                )
                                .clickable {
                                    // Opening the picker changes nothing else; the filter only
                                    // changes when a date is confirmed in the dialog.
                                    showDatePicker = true
                                }
                                .padding(horizontal = 12.dp, vertical = 6.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(
                                    imageVector = Icons.Default.CalendarToday,
                                    contentDescription = null,
                                    modifier = Modifier.size(12.dp),
                                    tint = if (isCustomSelected) Color(0xFF0D1B2A) else Color(0xFF4FC3F7)
                                )
                                Text(
                                    text = customSelectedDateStr ?: "Fecha...",
                                    color = if (isCustomSelected) Color(0xFF0D1B2A) else Color(0xFF90CAF9),
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }
                }
            }

            // ── Panel inferior: lista de miembros + solicitudes pendientes ──────
            Card(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(12.dp),
                shape = RoundedCornerShape(16.dp, 16.dp, 0.dp, 0.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xEE1B2838))
            ) {
                // The panel is capped at 280 dp and scrolls inside that height, so many members or
                // requests do not cover the map.
                Column(modifier = Modifier.padding(16.dp).heightIn(max = 280.dp).verticalScroll(rememberScrollState())) {
                    Text(
                        "Miembros del grupo",
                        color = Color(0xFF90CAF9), fontSize = 12.sp, fontWeight = FontWeight.SemiBold
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    
                    // Lista de miembros activos
                    groupMemberLocations.forEachIndexed { index, member ->
                        val isSelected = selectedMember?.user?.id == member.user.id
                        // Uses the same index and modulo as the map loop, so the avatar matches
                        // that member's pin and trail.
                        val color = Color(memberColors[index % memberColors.size])
                        val loc = member.latest_location
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(if (isSelected) Color(0xFF1E3A5F) else Color(0xFF1E2D3D))
                                .clickable {
                                    // Tapping the selected row clears the selection; tapping
                                    // another row selects it.
                                    selectedMember = if (isSelected) null else member
                                    // The camera moves only when a row becomes selected and its
                                    // member has a location. Deselecting, or choosing a member
                                    // without one, leaves the view as it is.
                                    if (!isSelected && loc != null) {
                                        // Zoom 15 is closer than the zoom 13 used for the
                                        // automatic first centring.
                                        scope.launch { cameraPositionState.animate(CameraUpdateFactory.newLatLngZoom(LatLng(loc.latitude, loc.longitude), 15f)) }
                                    }
                                }
                                .padding(10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Box(
                                modifier = Modifier.size(36.dp).clip(CircleShape).background(color),
                                contentAlignment = Alignment.Center
                            ) {
                                // Shows the name's first character uppercased; an empty name gives
                                // an empty avatar.
                                Text(
                                    member.user.name.take(1).uppercase(),
                                    color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold
                                )
                            }
                            Spacer(modifier = Modifier.width(12.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Text(member.user.name, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                                if (loc != null) {
                                    Text("Visto: ${formatTime(loc.recorded_at)}", color = Color(0xFF546E7A), fontSize = 11.sp)
                                } else {
                                    Text("Sin ubicación aún", color = Color(0xFF546E7A), fontSize = 11.sp)
                                }
                            }

                            // Botón expulsar (Solo propietario)
                            if (isOwner && member.user.id != group.owner_id) {
                                // Shown to the owner on every row except the owner's own. Tapping
                                // only stores the user in memberToKick, which opens the
                                // confirmation dialog.
                                IconButton(
                                    onClick = { memberToKick = member.user },
                                    modifier = Modifier.size(28.dp)
                                ) {
                                    Icon(Icons.Default.PersonRemove, contentDescription = "Expulsar")
                                }
                                Spacer(modifier = Modifier.width(8.dp))
                            }

                            // The pin icon and its colour show whether the member has a latest
                            // location.
                            Icon(
                                imageVector = if (loc != null) Icons.Default.LocationOn else Icons.Default.LocationOff,
                                contentDescription = null,
                                tint = if (loc != null) color else Color(0xFF37474F),
                                modifier = Modifier.size(18.dp)
                            )
                        }
                    }

                    // This list is read here inside the panel and shown only to the owner below.
                    val pendingMembers by viewModel.pendingMembers.collectAsState()

                    // Lista de solicitudes de ingreso pendientes (Solo propietario)
                    if (isOwner && pendingMembers.isNotEmpty()) {
                        Spacer(modifier = Modifier.height(16.dp))
                        Text(
                            "Solicitudes Pendientes",
                            color = Color(0xFFFFB74D), fontSize = 12.sp, fontWeight = FontWeight.Bold
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        // Each pending user gets approve and reject buttons. They call the view
                        // model directly, with no confirmation step.
                        pendingMembers.forEach { user ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 4.dp)
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(Color(0xFF2C1E18))
                                    .padding(10.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(user.name, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                                    Text(user.email, color = Color(0xFFFFB74D), fontSize = 11.sp)
                                }
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    IconButton(
                                        onClick = { viewModel.approveMember(group.id, user.id) },
                                        modifier = Modifier.size(32.dp).background(Color(0xFF4CAF50), CircleShape)
                                    ) {
                                        Icon(Icons.Default.Check, contentDescription = "Aprobar", tint = Color.White)
                                    }
                                    IconButton(
                                        onClick = { viewModel.rejectMember(group.id, user.id) },
                                        modifier = Modifier.size(32.dp).background(Color(0xFFF44336), CircleShape)
                                    ) {
                                        Icon(Icons.Default.Close, contentDescription = "Rechazar", tint = Color.White)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // ── DatePicker Material3 ──────────────────────────────────────────────
    if (showDatePicker) {
        // The state is created only while showDatePicker is true. Closing the dialog drops it, so
        // each opening starts with no preselected date.
        val datePickerState = rememberDatePickerState()
        // Confirming with no day selected skips the let block and just closes the dialog, leaving
        // the filter as it was.
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        datePickerState.selectedDateMillis?.let { millis ->
                            val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                            // The Material3 DatePicker reports the chosen day as UTC-midnight
                            // milliseconds. Formatting in UTC keeps that calendar day, whereas the
                            // local zone could shift it by one day west of UTC.
                            fmt.timeZone = TimeZone.getTimeZone("UTC")
                            val dateStr = fmt.format(Date(millis))
                            customSelectedDateStr = dateStr
                            // The custom-date branch of the filter reads
                            // customDateHistoryLocations. The trail for this date shows whatever
                            // that map holds once this load publishes it.
                            viewModel.loadGroupHistoryForDate(group.id, dateStr)
                        }
                        showDatePicker = false
                    }
                ) {
                    Text("Aceptar")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDatePicker = false }) {
                    Text("Cancelar")
                }
            }
        ) {
            // The picker shows the calendar; the buttons above turn the selection into the custom
            // date string.
            DatePicker(state = datePickerState)
        }
    }

    // ── Diálogo de confirmación de expulsión ──────────────────────────────
    memberToKick?.let { user ->
        AlertDialog(
            onDismissRequest = { memberToKick = null },
            title = {
                Text("Expulsar miembro", color = Color.White)
            },
            text = {
                Text("¿Estás seguro de que deseas eliminar a ${user.name} de este grupo?", color = Color(0xFF90CAF9))
            },
            confirmButton = {
                Button(
                    onClick = {
                        viewModel.kickMember(group.id, user.id)
                        memberToKick = null
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFEF5350))
                ) {
                    // The dialog is shown while memberToKick is non-null. Confirming calls
                    // kickMember and clears memberToKick right away, without waiting for any
                    // result.
                    Text("Expulsar")
                }
            },
            dismissButton = {
                TextButton(onClick = { memberToKick = null }) {
                    // Cancelling or dismissing clears memberToKick, which removes the dialog, and
                    // nothing is sent.
                    Text("Cancelar")
                }
            },
            containerColor = Color(0xFF1B2838)
        )
    }

    // ── Diálogo de confirmación de salida del grupo ───────────────────────
    if (showLeaveConfirm) {
        // Confirming closes the dialog before calling leaveGroup. The screen navigates back only
        // if the callback reports true; otherwise the user stays here.
        AlertDialog(
            onDismissRequest = { showLeaveConfirm = false },
            title = {
                Text("Salir del grupo", color = Color.White)
            },
            text = {
                Text("¿Estás seguro de que deseas salir de este grupo?", color = Color(0xFF90CAF9))
            },
            confirmButton = {
                Button(
                    onClick = {
                        showLeaveConfirm = false
                        viewModel.leaveGroup(group.id) { if (it) onBack() }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFEF5350))
                ) {
                    Text("Salir")
                }
            },
            dismissButton = {
                TextButton(onClick = { showLeaveConfirm = false }) {
                    Text("Cancelar")
                }
            },
            containerColor = Color(0xFF1B2838)
        )
    }
}

// ─── HELPERS ────────────────────────────────────────────────────────────────

fun hueFromRgb(color: Int): Float {
    // Android's colorToHSV fills hue (0 to 360), saturation and value, and only the hue is
    // returned because defaultMarker takes a hue. For example, pure red gives 0 and pure blue
    // gives 240.
    val hsv = FloatArray(3)
    AndroidColor.colorToHSV(color, hsv)
    return hsv[0]
}

/**
 * Turns a backend timestamp into local date-time text. It returns "Desconocido" for null and gives
 * back the input unchanged whenever it cannot parse it.
 */
fun formatTime(isoString: String?): String {
    if (isoString == null) return "Desconocido"
    // Cleaning reshapes input of the form yyyy-MM-ddTHH:mm:ss.SSSZ into yyyy-MM-dd HH:mm:ss. It
    // replaces the T with a space and cuts everything from the first "+", "Z" or "." onward.
    return try {
        // Limpiar la cadena leída del backend antes del parseo
        val cleanStr = isoString
            .replace("T", " ")
            .substringBefore("+")
            .substringBefore("Z")
            .substringBefore(".")
            .trim()

        // A new parser is built on every call. The pattern requires seconds, so text with only
        // hours and minutes fails to parse and falls through to returning the input.
        val parser = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        // Las marcas de tiempo se leen como UTC
        parser.timeZone = TimeZone.getTimeZone("UTC")
        
        // If parse returns null, the original string is returned instead of formatted text.
        val date = parser.parse(cleanStr) ?: return isoString
        
        // Formatear a la hora local del dispositivo del usuario
        val formatter = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())
        // Output uses the device's zone, so the same record shows different clock times on devices
        // in different zones.
        formatter.timeZone = TimeZone.getDefault()
        formatter.format(date)
    } catch (e: Exception) {
        // Any parse or format exception returns the raw input, so callers always get some text to
        // display.
        isoString
    }
}
