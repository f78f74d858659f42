/*
 * Keeps one app-wide fused location client and serves emergency flows from it: cheap reads of a
 * cached fix, a bounded high-accuracy search, a navigation stream and continuous escort tracking.
 * Fixes from the searches, the last-known reads and escort tracking go through remember, which
 * updates cachedFix. The quick readers consult that cache before asking the fused client. Quality
 * is judged by classifyGpsReliability and isFreshEscortStartFix, using the thresholds at the top.
 * Only one transient search runs at a time, its callback and timeout held under lock, while escort
 * tracking keeps its own callback and listener until stopEscortTracking.
 */
package fr.quatania.sos.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

// Recherche active d'une position : cadence et critères d'arrêt.
private const val SEARCH_UPDATE_INTERVAL_MS = 1_000L
/**
 * The search asks for updates every second, no faster than every 500 ms, and stops after 8
 * updates. It may end early once at least 2 fixes and 2.5 s have passed with a best accuracy of 20
 * m or better. Otherwise it lasts 8 s by default.
 */
private const val SEARCH_MIN_UPDATE_INTERVAL_MS = 500L
private const val MAX_SEARCH_UPDATES = 8
private const val MINIMUM_SEARCH_DURATION_MS = 2_500L
private const val MINIMUM_SEARCH_FIXES = 2
private const val HIGH_ACCURACY_SEARCH_MS = 8_000L
private const val EARLY_STOP_ACCURACY_METERS = 20f

// Âge maximal d'une position pour la navigation, puis seuils de fiabilité GPS.
const val NAVIGATION_FIX_MAX_AGE_MS = 5_000L
private const val RELIABLE_ACCURACY_METERS = 35f
private const val DEGRADED_ACCURACY_METERS = 150f
private const val MAX_RELIABLE_AGE_MS = 30_000L
private const val MAX_DEGRADED_AGE_MS = 2 * 60_000L

// Cadence active de la balise d'escorte.
private const val ESCORT_UPDATE_INTERVAL_MS = 15_000L
/**
 * Escort updates come every 15 s, no faster than every 10 s, only after 8 m of movement. By
 * default, latestEscortFix stops returning a fix older than 45 s.
 */
private const val ESCORT_MIN_UPDATE_INTERVAL_MS = 10_000L
private const val ESCORT_MAX_UPDATE_DELAY_MS = 20_000L
private const val ESCORT_MIN_DISTANCE_METERS = 8f
private const val ESCORT_FIX_MAX_AGE_MS = 45_000L

/**
 * Negative ages or ages beyond 2 minutes are LOST. Accuracy within 35 m at up to 30 s old is
 * RELIABLE. A missing accuracy or one within 150 m is DEGRADED, and anything worse is LOST.
 * Examples: 20 m at 10 s is RELIABLE, 20 m at 45 s is DEGRADED, no accuracy at 10 s is DEGRADED,
 * and 200 m at 10 s is LOST.
 */
fun classifyGpsReliability(
    accuracy: Float?,
    ageMillis: Long,
): GpsReliability = when {
    ageMillis < 0L || ageMillis > MAX_DEGRADED_AGE_MS -> GpsReliability.LOST
    accuracy != null &&
        accuracy <= RELIABLE_ACCURACY_METERS &&
        ageMillis <= MAX_RELIABLE_AGE_MS -> GpsReliability.RELIABLE
    accuracy == null || accuracy <= DEGRADED_ACCURACY_METERS -> GpsReliability.DEGRADED
    else -> GpsReliability.LOST
}

// Ordre de préférence entre niveaux de fiabilité.
internal val GpsReliability.rank: Int
    get() = when (this) {
        GpsReliability.RELIABLE -> 2
        GpsReliability.DEGRADED -> 1
        GpsReliability.LOST -> 0
    }

/**
 * Requires a known accuracy of 0 to 20 m and an age of 0 to 5 s; a missing accuracy always fails.
 */
fun isFreshEscortStartFix(
    accuracy: Float?,
    ageMillis: Long,
): Boolean = accuracy != null &&
    accuracy in 0f..EARLY_STOP_ACCURACY_METERS &&
    ageMillis in 0..NAVIGATION_FIX_MAX_AGE_MS

/**
 * Application-wide location owner for emergency flows.
 *
 * Owns one fused client, at most one transient high-accuracy search and one escort tracking
 * callback at a time.
 */
class CriticalLocationManager private constructor(context: Context) {

    private val appContext = context.applicationContext
    private val fusedLocation = LocationServices.getFusedLocationProviderClient(appContext)

    private val locationManager =
        appContext.getSystemService(LocationManager::class.java)!!

    /**
     * Guards only the transient-search pair transientCallback and transientTimeout, which both
     * finish and stopTransientSearch touch.
     */
    private val lock = Any()

    /**
     * Written only through remember; volatile so that readers on any thread see the latest fix.
     */
    @Volatile
    private var cachedFix: CriticalLocationFix? = null

    /**
     * Seeded from the cache when tracking starts, updated by each escort delivery and cleared by
     * stopEscortTracking.
     */
    @Volatile
    private var escortFix: CriticalLocationFix? = null

    private var transientCallback: LocationCallback? = null

    private var transientTimeout: Runnable? = null

    /**
     * Search timeouts, cancellation clean-up and all update callbacks run on the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private var escortCallback: LocationCallback? = null

    private var escortListener: ((CriticalLocationFix) -> Unit)? = null

    /** Non-blocking read of the cached fix. */
    fun peekRecentFix(maxAgeMillis: Long = 2 * 60 * 1000L): CriticalLocationFix? =
        cachedFix?.takeIf {
            // Both limits apply, so a fix inside maxAgeMillis is still dropped when LOST, such as
            // a 200 m fix 10 s old.
            it.ageMillis() <= maxAgeMillis && it.reliability() != GpsReliability.LOST
        }

    /**
     * Fast, freshness-gated first fix.
     *
     * Does not request new updates: it reuses the in-memory fix when fresh enough, otherwise
     * waits up to 300 ms for the fused last known location. Returns null when no usable fix
     * exists yet.
     */
    suspend fun findEscortStartFix(): CriticalLocationFix? {
        if (!canUseLocation() || !LocationManagerCompat.isLocationEnabled(locationManager)) {
            return null
        }

        // Uses the cache when it is fresh. Otherwise the fused last location gets 300 ms, and a
        // result failing the same freshness test returns null without being cached.
        cachedFix?.takeIf { isFreshEscortStartFix(it.accuracy, it.ageMillis()) }?.let { return it }

        return withTimeoutOrNull(300L) { awaitLastLocation() }?.toCriticalFix()
            ?.takeIf { isFreshEscortStartFix(it.accuracy, it.ageMillis()) }
            ?.also(::remember)
    }

    fun latestEscortFix(maxAgeMillis: Long = ESCORT_FIX_MAX_AGE_MS): CriticalLocationFix? =
        escortFix?.takeIf {
            it.ageMillis() <= maxAgeMillis && it.reliability() != GpsReliability.LOST
        }

    /** Last known location from the fused client, unless its reliability is LOST. */
    @SuppressLint("MissingPermission")
    suspend fun loadRecentLastKnown(): CriticalLocationFix? {
        if (!canUseLocation() || !LocationManagerCompat.isLocationEnabled(locationManager)) {
            return null
        }
        // Unlike findEscortStartFix, this waits for the fused client without a time limit.
        return awaitLastLocation()?.toCriticalFix()?.takeIf {
            it.reliability() != GpsReliability.LOST
        }?.also(::remember)
    }

    /**
     * Collects a short high-accuracy sequence and returns the best fix seen, starting from
     * [seed]. For an escort start, the first fresh fix is returned immediately.
     */
    @SuppressLint("MissingPermission")
    suspend fun collectHighAccuracyFix(
        durationMillis: Long = HIGH_ACCURACY_SEARCH_MS,
        seed: CriticalLocationFix? = peekRecentFix(),
        forEscortStart: Boolean = false,
    ): CriticalLocationFix? {
        // Without permission, or with location turned off, the seed is returned unchanged, which
        // may be null.
        if (!canUseLocation() || !LocationManagerCompat.isLocationEnabled(locationManager)) {
            return seed
        }

        // Cancels any earlier search, so only this one's callback and timeout occupy the shared
        // fields.
        stopTransientSearch()

        return suspendCancellableCoroutine { continuation ->
            val completed = AtomicBoolean(false)
            var best = seed
            var fixCount = 0
            val startedAt = SystemClock.elapsedRealtime()
            lateinit var callback: LocationCallback
            lateinit var timeout: Runnable

            // The compare-and-set makes finish act once, whichever of the update callback, the
            // timeout or a request failure arrives first; later calls do nothing.
            fun finish(result: CriticalLocationFix?) {
                if (completed.compareAndSet(false, true)) {
                    mainHandler.removeCallbacks(timeout)
                    fusedLocation.removeLocationUpdates(callback)
                    synchronized(lock) {
                        // Clears the shared fields only if they still hold this search's objects,
                        // so a newer search registered since then is left intact.
                        if (transientCallback === callback) {
                            transientCallback = null
                        }
                        if (transientTimeout === timeout) {
                            transientTimeout = null
                        }
                    }
                    // The result is cached even when it is just the seed.
                    result?.let(::remember)
                    if (continuation.isActive) {
                        continuation.resume(result)
                    }
                }
            }

            callback = object : LocationCallback() {
                override fun onLocationResult(result: LocationResult) {
                    for (location in result.locations) {
                        val fix = location.toCriticalFix()
                        // Escort start takes the first fresh fix right away.
                        if (forEscortStart && isFreshEscortStartFix(fix.accuracy, fix.ageMillis())) {
                            finish(fix)
                            return
                        }
                        // In an escort start, fixes that fail the freshness test still count and
                        // compete for best, so the timeout can return the best of them.
                        fixCount += 1
                        if (fix.isBetterThan(best)) {
                            best = fix
                        }
                    }
                    val elapsed = SystemClock.elapsedRealtime() - startedAt
                    // Example: fixes of 40 m at 1 s and 18 m at 2 s do not stop the search,
                    // because 2 s is under 2.5 s. A 15 m fix at 3 s does stop it and returns the
                    // 15 m fix. Escort starts never take this path.
                    if (!forEscortStart &&
                        fixCount >= MINIMUM_SEARCH_FIXES &&
                        best?.accuracy?.let { it <= EARLY_STOP_ACCURACY_METERS } == true &&
                        elapsed >= MINIMUM_SEARCH_DURATION_MS
                    ) {
                        finish(best)
                    }
                }
            }
            // Returns whatever best holds, which is the seed when no update improved on it.
            timeout = Runnable { finish(best) }

            synchronized(lock) {
                transientCallback = callback
                transientTimeout = timeout
            }
            // Only unregisters the timeout and the updates, on the main thread. The coroutine is
            // already cancelled, so nothing is resumed.
            continuation.invokeOnCancellation {
                mainHandler.post {
                    mainHandler.removeCallbacks(timeout)
                    fusedLocation.removeLocationUpdates(callback)
                }
            }

            val request = LocationRequest.Builder(
                Priority.PRIORITY_HIGH_ACCURACY,
                SEARCH_UPDATE_INTERVAL_MS,
            )
                .setMinUpdateIntervalMillis(SEARCH_MIN_UPDATE_INTERVAL_MS)
                .setDurationMillis(durationMillis)
                .setMaxUpdates(MAX_SEARCH_UPDATES)
                // Deliver updates without waiting for an accurate location.
                .setWaitForAccurateLocation(false)
                .build()
            // The timeout is posted before updates are requested, so the search ends after
            // durationMillis even if no update ever arrives or the 8-update cap is hit early.
            mainHandler.postDelayed(timeout, durationMillis)
            // A failed request ends the search with the current best, which is normally the seed.
            fusedLocation.requestLocationUpdates(request, callback, Looper.getMainLooper())
                .addOnFailureListener { finish(best) }
        }
    }

    /** Navigation-only high-accuracy stream. Callers own its lifetime through the returned flow. */
    @SuppressLint("MissingPermission")
    internal val navigationFixes: Flow<CriticalLocationFix> = callbackFlow {
        // Unlike the other entry points, this stream needs fine location; with only coarse
        // permission the flow completes empty.
        if (ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.ACCESS_FINE_LOCATION,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            close()
            return@callbackFlow
        }

        // Starting at 0 lets the first fix through, and later fixes must be strictly newer, which
        // drops repeated deliveries.
        var lastDeliveredNanos = 0L
        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // Only the last location of each batch is considered. It is sent if it is strictly
                // newer than the previous one sent, under 5 s old and RELIABLE.
                result.lastLocation?.toCriticalFix()?.let { fix ->
                    if (
                        fix.elapsedRealtimeNanos > lastDeliveredNanos &&
                        fix.ageMillis() < NAVIGATION_FIX_MAX_AGE_MS &&
                        fix.reliability() == GpsReliability.RELIABLE
                    ) {
                        lastDeliveredNanos = fix.elapsedRealtimeNanos
                        trySend(fix)
                    }
                }
            }
        }
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1_000L)
            .setMinUpdateIntervalMillis(1_000L)
            .setMaxUpdateAgeMillis(0L)
            .setWaitForAccurateLocation(false)
            .build()
        try {
            fusedLocation.requestLocationUpdates(request, callback, Looper.getMainLooper())
                .addOnFailureListener { close() }
        } catch (e: SecurityException) {
            close()
        }
        // Each collector registers its own callback, which is removed when that collector cancels
        // or the flow closes.
        awaitClose { fusedLocation.removeLocationUpdates(callback) }
    }

    @SuppressLint("MissingPermission")
    fun startEscortTracking(
        onFix: ((CriticalLocationFix) -> Unit)? = null,
    ): Boolean {
        if (!canUseLocation() || !LocationManagerCompat.isLocationEnabled(locationManager)) {
            return false
        }
        // The listener is replaced even when tracking already runs, so a second call swaps the
        // listener and returns true without a new request.
        escortListener = onFix
        if (escortCallback != null) {
            return true
        }
        // Seeds escortFix from the cache, so latestEscortFix can answer before the first update.
        escortFix = peekRecentFix()

        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                for (location in result.locations) {
                    val fix = location.toCriticalFix()
                    // Every location in a batch is stored, cached and passed to the listener in
                    // order.
                    escortFix = fix
                    remember(fix)
                    escortListener?.invoke(fix)
                }
            }
        }
        escortCallback = callback

        val request = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            ESCORT_UPDATE_INTERVAL_MS,
        )
            .setMinUpdateIntervalMillis(ESCORT_MIN_UPDATE_INTERVAL_MS)
            .setMinUpdateDistanceMeters(ESCORT_MIN_DISTANCE_METERS)
            // Updates may be batched for up to 20 s.
            .setMaxUpdateDelayMillis(ESCORT_MAX_UPDATE_DELAY_MS)
            .setWaitForAccurateLocation(false)
            .build()
        // True is returned before the request outcome is known. On failure, the callback and
        // listener are cleared only if they still belong to this start.
        fusedLocation.requestLocationUpdates(request, callback, Looper.getMainLooper())
            .addOnFailureListener {
                if (escortCallback === callback) {
                    escortCallback = null
                    escortListener = null
                }
            }
        return true
    }

    fun stopEscortTracking(): CriticalLocationFix? {
        val callback = escortCallback
        escortCallback = null
        escortListener = null
        callback?.let(fusedLocation::removeLocationUpdates)
        // Prefers the escort fix up to 2 minutes old, else the cache under peekRecentFix's limits,
        // then clears escortFix.
        val result = latestEscortFix(120_000L) ?: peekRecentFix()
        escortFix = null
        return result
    }

    fun stopAll() {
        stopTransientSearch()
        stopEscortTracking()
    }

    private fun stopTransientSearch() {
        val callback: LocationCallback?
        val timeout: Runnable?
        synchronized(lock) {
            callback = transientCallback
            timeout = transientTimeout
            transientCallback = null
            transientTimeout = null
        }
        timeout?.let(mainHandler::removeCallbacks)
        callback?.let(fusedLocation::removeLocationUpdates)
    }

    private fun remember(fix: CriticalLocationFix) {
        val current = cachedFix
        // A newer fix replaces the cache even when worse, while an older one replaces it only if
        // better. Example: a cached 10 m fix is replaced by a 100 m fix taken one second later.
        if (fix.isBetterThan(current) || current == null || fix.elapsedRealtimeNanos > current.elapsedRealtimeNanos) {
            cachedFix = fix
        }
    }

    /**
     * Either fine or coarse permission is enough for the search, last-known and escort paths.
     */
    private fun canUseLocation(): Boolean =
        ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED

    /**
     * A failed task resumes with null. The isActive checks skip resuming a continuation already
     * cancelled, for example by findEscortStartFix's 300 ms timeout.
     */
    @SuppressLint("MissingPermission")
    private suspend fun awaitLastLocation(): android.location.Location? =
        suspendCancellableCoroutine { continuation ->
            fusedLocation.lastLocation
                .addOnSuccessListener { location ->
                    if (continuation.isActive) {
                        continuation.resume(location)
                    }
                }
                .addOnFailureListener {
                    if (continuation.isActive) {
                        continuation.resume(null)
                    }
                }
        }

    /**
     * A missing accuracy or speed becomes null rather than 0, so an unknown accuracy is graded
     * DEGRADED at best, never RELIABLE.
     */
    private fun android.location.Location.toCriticalFix(): CriticalLocationFix =
        CriticalLocationFix(
            latitude = latitude,
            longitude = longitude,
            accuracy = if (hasAccuracy()) accuracy else null,
            speed = if (hasSpeed()) speed else null,
            elapsedRealtimeNanos = elapsedRealtimeNanos,
        )

    companion object {
        @Volatile private var instance: CriticalLocationManager? = null

        // Double-checked creation of one instance per process; only the application context of the
        // first caller is kept.
        fun get(context: Context): CriticalLocationManager = instance ?: synchronized(this) {
            instance ?: CriticalLocationManager(context).also { instance = it }
        }
    }
}
