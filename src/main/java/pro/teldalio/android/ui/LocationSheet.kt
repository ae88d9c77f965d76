/*
 * Lets the user pick a point for a room and save it, by tapping an OpenStreetMap tile map,
 * choosing a geocoder search result or reading the device location. LocationSheet owns all the
 * state as Compose MutableState holders and passes them into locate and searchAddresses, which run
 * as coroutines in the sheet's scope. Only one such job is kept in task, and starting one cancels
 * the previous. TileMap draws tiles around the chosen point and reports taps back through onPoint,
 * converting between degrees and fractional tile coordinates with tileXY and coordinates.
 */
package pro.teldalio.android.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.CancellationSignal
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import coil.compose.AsyncImage
import coil.request.ImageRequest
import java.io.IOException
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.math.atan
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sinh
import kotlin.math.tan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import pro.teldalio.android.data.Room
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.saveLocation

/// Экран геопозиции: выбор точки на OSM-карте тапом, поиском адреса или по GPS.
@Composable
fun LocationSheet(room: Room, vm: TeldalioViewModel, close: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Query, name, point and hasPoint use rememberSaveable so they survive recreation such as
    // rotation; busy flags, errors, results and the job live only while composed.
    val searchQuery = rememberSaveable { mutableStateOf("") }
    val locationName = rememberSaveable { mutableStateOf("") }
    // Start point shown before anything is chosen; hasPoint stays false until the user picks, so
    // the coordinates line stays hidden and Save disabled.
    val latitude = rememberSaveable { mutableStateOf(55.751244) }
    val longitude = rememberSaveable { mutableStateOf(37.618423) }
    val hasPoint = rememberSaveable { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val working = remember { mutableStateOf(false) }
    val locationError = remember { mutableStateOf<String?>(null) }
    val found = remember { mutableStateOf<List<Address>>(emptyList()) }
    // The single running locate or search job, kept so a new one can cancel it.
    val task = remember { mutableStateOf<Job?>(null) }
    // Cancels that job when the sheet leaves composition, so it stops writing to state nothing
    // shows.
    DisposableEffect(Unit) { onDispose { task.value?.cancel() } }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result.values.any { it }) {
            locate(scope, task, working, ctx, locationError, latitude, longitude, hasPoint, locationName)
        } else {
            locationError.value = "Доступ к геопозиции запрещён. Можно выбрать точку вручную"
        }
    }

    // Dismissal is ignored while a save runs.
    FullSheet("Геопозиция", close = { if (!saving.value) close() }) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(searchQuery.value, { searchQuery.value = it }, Modifier.weight(1f), placeholder = { Text("Поиск адреса") }, singleLine = true)
            TextButton(onClick = {
                if (searchQuery.value.isNotBlank() && !working.value) {
                    task.value?.cancel()
                    task.value = scope.launch { searchAddresses(working, found, locationError, ctx, searchQuery) }
                }
            }, colors = neutralTextButtonColors()) { Text("Найти") }
        }
        if (found.value.isNotEmpty()) {
            Column(Modifier.heightIn(max = 180.dp).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
                found.value.forEach { address ->
                    Text(address.getAddressLine(0).orEmpty(), Modifier.fillMaxWidth().clickable {
                        latitude.value = address.latitude; longitude.value = address.longitude
                        locationName.value = address.getAddressLine(0).orEmpty(); hasPoint.value = true; found.value = emptyList()
                    }.padding(vertical = 12.dp), fontSize = 14.sp)
                }
            }
        }
        // Map taps get a generic name since no address is looked up for them.
        TileMap(latitude.value, longitude.value, { lat, lon -> latitude.value = lat; longitude.value = lon; hasPoint.value = true; locationName.value = "Выбранная точка" }, Modifier.weight(1f))
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = {
                if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    locate(scope, task, working, ctx, locationError, latitude, longitude, hasPoint, locationName)
                } else permission.launch(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION))
            }, colors = neutralTextButtonColors()) { Text("Моё местоположение") }
            if (working.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            // Locale.US keeps a dot as decimal separator regardless of device locale, five
            // decimals, e.g. 55.75124, 37.61842.
            if (hasPoint.value) Text("${String.format(Locale.US, "%.5f", latitude.value)}, ${String.format(Locale.US, "%.5f", longitude.value)}", fontSize = 16.sp)
            locationError.value?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
            // Save is enabled only once a point exists and not while saving; the state holders and
            // close are handed to saveLocation.
            Button(onClick = { vm.launch { vm.saveLocation(room, close, saving, latitude, longitude, locationName, locationError) } }, Modifier.fillMaxWidth(), enabled = hasPoint.value && !saving.value) { Text(if (saving.value) "Сохранение…" else "Сохранить") }
        }
    }
}

/**
 * Replaces any running job with one that waits up to 15 seconds for a fix and copies it into the
 * shared point state, clearing the error on success. A null fix and the timeout each leave a
 * message instead; working is reset in finally whatever the outcome.
 */
private fun locate(scope: CoroutineScope, task: MutableState<Job?>, working: MutableState<Boolean>, ctx: Context, error: MutableState<String?>, lat: MutableState<Double>, lon: MutableState<Double>, hasPoint: MutableState<Boolean>, name: MutableState<String>) {
    task.value?.cancel(); task.value = scope.launch {
        working.value = true
        try {
            // On timeout withTimeout cancels currentLocation, which in turn cancels its pending
            // platform request.
            val place = withTimeout(15_000L) { ctx.currentLocation() }
            if (place == null) error.value = "Не удалось определить геопозицию. Выберите точку на карте" else {
                lat.value = place.latitude; lon.value = place.longitude; hasPoint.value = true; name.value = "Выбранная точка"; error.value = null
            }
        } catch (e: TimeoutCancellationException) { error.value = "Не удалось определить геопозицию за 15 секунд" } finally { working.value = false }
    }
}

/** Looks the query up with the system geocoder and lists up to five addresses. */
private suspend fun searchAddresses(working: MutableState<Boolean>, found: MutableState<List<Address>>, error: MutableState<String?>, ctx: Context, query: MutableState<String>) {
    // Raised before switching threads so the progress bar shows while the geocoder blocks.
    working.value = true
    try {
        // The geocoder call blocks, so it runs on the IO dispatcher.
        val result = withContext(Dispatchers.IO) {
            @Suppress("DEPRECATION")
            if (Geocoder.isPresent()) Geocoder(ctx, Locale.forLanguageTag("ru")).getFromLocationName(query.value.trim(), 5).orEmpty() else null
        }
        when {
            result == null -> error.value = "Поиск адресов недоступен на этом устройстве"
            result.isEmpty() -> error.value = "Адрес не найден"
            else -> { found.value = result; error.value = null }
        }
    } catch (e: IOException) {
        // The earlier result list is left as it was.
        error.value = "Не удалось найти адрес. Проверьте подключение"
    } finally {
        // A cancelled search leaves the flag to the job that replaced it.
        if (currentCoroutineContext().isActive) working.value = false
    }
}

/** The freshest last known fix of the enabled providers, else one current fix; null without a provider. */
@SuppressLint("MissingPermission")
private suspend fun Context.currentLocation(): Location? {
    // Without a location service there is nothing to ask.
    val manager = getSystemService(LocationManager::class.java) ?: return null
    // Only enabled providers are considered.
    val providers = manager.getProviders(true)
    // A cached fix from any provider wins, the newest by its time.
    providers.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }?.let { return it }
    // With no cached fix, the first enabled provider is asked for a fresh one; none enabled gives
    // null.
    val provider = providers.firstOrNull() ?: return null
    return suspendCancellableCoroutine { continuation ->
        val signal = CancellationSignal()
        // Cancelling the coroutine, for example through the timeout in locate, cancels the
        // platform request.
        continuation.invokeOnCancellation { signal.cancel() }
        // The callback runs on the main thread and may deliver null, which is returned as is.
        LocationManagerCompat.getCurrentLocation(manager, provider, signal, ContextCompat.getMainExecutor(this)) { continuation.resume(it) }
    }
}

/**
 * Converts degrees to fractional Web Mercator tile coordinates at zoom z, one unit per tile and
 * 2^z units across the world. Latitude is clamped to ±85 because the projection diverges toward
 * the poles. Example: lat 0, lon 0, z 1 gives factor 2, x = 180/360·2 = 1 and y = (1 − ln(0 +
 * 1)/π)/2·2 = 1.
 */
private fun tileXY(lat: Double, lon: Double, z: Int): Pair<Double, Double> {
    val factor = 2.0.pow(z.toDouble()); val rad = Math.toRadians(lat.coerceIn(-85.0, 85.0))
    val x = (lon + 180) / 360 * factor; val y = (1 - ln(tan(rad) + 1 / cos(rad)) / Math.PI) / 2 * factor
    return x to y
}
/**
 * Inverse of tileXY, with longitude wrapped into [−180, 180). x 1, y 1, z 1 gives n 0, lat 0 and
 * lon (180 − 180 + 540) % 360 − 180 = 0; a raw longitude of 200 becomes 740 % 360 − 180 = −160.
 */
fun coordinates(x: Double, y: Double, z: Int): Pair<Double, Double> {
    val factor = 2.0.pow(z.toDouble()); val n = Math.PI * (1 - 2 * y / factor); val lat = Math.toDegrees(atan(sinh(n))).coerceIn(-85.0, 85.0)
    val lon = (x / factor * 360 - 180 + 540) % 360 - 180; return lat to lon
}

/// Карта OpenStreetMap из png-тайлов (без SDK карт) с тапом, панорамированием и масштабом.
@Composable
fun TileMap(lat: Double, lon: Double, onPoint: (Double, Double) -> Unit, modifier: Modifier) {
    val ctx = LocalContext.current; val density = LocalDensity.current
    // Zoom survives recreation; px and py are the pan offset in tiles at the current zoom, which
    // is why zooming resets them.
    val z = rememberSaveable { mutableIntStateOf(13) }; val px = remember { mutableDoubleStateOf(0.0) }; val py = remember { mutableDoubleStateOf(0.0) }
    // Pixel size of one 256 dp tile, the unit for converting between screen pixels and tile
    // coordinates.
    val size = remember { mutableStateOf(IntSize.Zero) }; val tile = with(density) { 256.dp.toPx() }
    // cx, cy is the tile coordinate under the box centre: the chosen point shifted by the pan.
    val center = tileXY(lat, lon, z.intValue); val cx = center.first + px.doubleValue; val cy = center.second + py.doubleValue
    Box(modifier.fillMaxWidth().clipToBounds().background(Color(0xFFE6E4DD))
        .onSizeChanged { size.value = it }
        .pointerInput(lat, lon, z.intValue, px.doubleValue, py.doubleValue) {
            detectTapGestures { tap ->
                val pointX = cx + (tap.x - size.value.width / 2) / tile; val pointY = cy + (tap.y - size.value.height / 2) / tile
                val geo = coordinates(pointX, pointY, z.intValue); onPoint(geo.first, geo.second)
            }
        }
        .pointerInput(z.intValue) { detectDragGestures { change, drag -> change.consume(); px.doubleValue -= drag.x / tile; py.doubleValue -= drag.y / tile } }) {
        // Half the box in tiles plus one spare on each side: width 1080 px with a 768 px tile
        // gives ceil(0.70) + 1 = 2, so five columns.
        val count = 1 shl z.intValue; val hx = ceil(size.value.width / tile / 2f).toInt() + 1; val hy = ceil(size.value.height / tile / 2f).toInt() + 1
        val baseX = floor(cx).toInt(); val baseY = floor(cy).toInt()
        for (x in baseX - hx..baseX + hx) for (y in baseY - hy..baseY + hy) {
            // Rows outside 0 until 2^z are skipped, while columns wrap, e.g. x −1 at zoom 3 loads
            // column ((−1 % 8) + 8) % 8 = 7. Each tile's top-left is its distance from cx, cy in
            // pixels plus half the box.
            if (y !in 0 until count) continue
            // Номер тайла по X заворачивается по долготе
            AsyncImage(ImageRequest.Builder(ctx).data("https://tile.openstreetmap.org/${z.intValue}/${((x % count) + count) % count}/$y.png").addHeader("User-Agent", "MapClient-Android/0.1 (https://app.example; support@app.example)").build(), null,
                Modifier.offset { IntOffset(((x - cx) * tile + size.value.width / 2).roundToInt(), ((y - cy) * tile + size.value.height / 2).roundToInt()) }.size(256.dp))
        }
        // Offset by minus the pan, so the pin sits over lat, lon since cx − px is the point
        // itself; it is lifted 18 pixels.
        Icon(Icons.Outlined.LocationOn, "Выбранная точка", Modifier.align(Alignment.Center).offset { IntOffset((-px.doubleValue * tile).roundToInt(), (-py.doubleValue * tile).roundToInt() - 18) }.size(36.dp), tint = LocalPalette.current.accent)
        Column(Modifier.align(Alignment.TopEnd).padding(12.dp).background(LocalPalette.current.card)) {
            // Zoom stays within 3..18 and each step drops the pan so the view recentres on the
            // point.
            Glyph(Icons.Outlined.Add, "Приблизить", { z.intValue = (z.intValue + 1).coerceAtMost(18); px.doubleValue = 0.0; py.doubleValue = 0.0 })
            Glyph(Icons.Outlined.Remove, "Отдалить", { z.intValue = (z.intValue - 1).coerceAtLeast(3); px.doubleValue = 0.0; py.doubleValue = 0.0 })
        }
        Text("© OpenStreetMap contributors", Modifier.align(Alignment.BottomEnd).background(Color.White.copy(alpha = 0.9f)).clickable { runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.openstreetmap.org/copyright"))) } }.padding(4.dp), fontSize = 10.sp, color = Color.DarkGray)
    }
}
