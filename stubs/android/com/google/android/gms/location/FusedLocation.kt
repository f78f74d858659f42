/*
 * Stand-in for Google Play services' fused location provider (com.google.android.gms.location), a
 * host service this machine lacks. Only the members the app calls. The client hands each request
 * on to android.location.LocationManager (GPS and network providers for high accuracy), whose
 * Robolectric shadow feeds the fixes; Task is the real play-services-tasks library.
 */
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
        FusedLocationProviderClient(context.applicationContext)
}

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

class LocationRequest private constructor(
    val priority: Int,
    val minUpdateIntervalMillis: Long,
    val minUpdateDistanceMeters: Float,
    val durationMillis: Long,
    val maxUpdates: Int,
) {
    class Builder(private val priority: Int, intervalMillis: Long) {
        private var minUpdateIntervalMillis = intervalMillis
        private var minUpdateDistanceMeters = 0f
        private var durationMillis = Long.MAX_VALUE
        private var maxUpdates = Int.MAX_VALUE

        fun setMinUpdateIntervalMillis(value: Long) = apply { minUpdateIntervalMillis = value }
        fun setMinUpdateDistanceMeters(value: Float) = apply { minUpdateDistanceMeters = value }
        fun setDurationMillis(value: Long) = apply { durationMillis = value }
        fun setMaxUpdates(value: Int) = apply { maxUpdates = value }

        // LocationManager delivers each fix as it comes: no batching, no cached first fix, no
        // wait for accuracy, so these three settings change nothing here.
        fun setMaxUpdateDelayMillis(value: Long) = this
        fun setMaxUpdateAgeMillis(value: Long) = this
        fun setWaitForAccurateLocation(value: Boolean) = this

        fun build() = LocationRequest(priority, minUpdateIntervalMillis, minUpdateDistanceMeters, durationMillis, maxUpdates)
    }
}

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}

class LocationResult(val locations: List<Location>) {
    val lastLocation: Location?
        get() = locations.lastOrNull()
}

class FusedLocationProviderClient internal constructor(context: Context) {
    private val locationManager = context.getSystemService(LocationManager::class.java)!!
    private val listeners = mutableMapOf<LocationCallback, LocationListener>()

    /** The newest last known fix among the providers, or null. */
    val lastLocation: Task<Location>
        get() = task {
            // Here the last fix is the newest by elapsedRealtimeNanos among the GPS and network
            // providers' last known fixes, while the Play services client returns the fused
            // provider's own cached fix.
            PROVIDERS.mapNotNull { locationManager.getLastKnownLocation(it) }.maxByOrNull { it.elapsedRealtimeNanos }
        }

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void> = task {
        removeLocationUpdates(callback)
        var delivered = 0
        val listener = LocationListener { location ->
            delivered += 1
            if (delivered >= request.maxUpdates) removeLocationUpdates(callback)
            callback.onLocationResult(LocationResult(listOf(location)))
        }
        synchronized(listeners) { listeners[callback] = listener }
        // Any priority other than high accuracy uses only the network provider here, whereas the
        // Play services client picks its own sources for each priority.
        val providers = if (request.priority == Priority.PRIORITY_HIGH_ACCURACY) PROVIDERS else PROVIDERS.takeLast(1)
        try {
            providers.forEach {
                locationManager.requestLocationUpdates(it, request.minUpdateIntervalMillis, request.minUpdateDistanceMeters, listener, looper)
            }
        } catch (e: RuntimeException) {
            removeLocationUpdates(callback)
            throw e
        }
        if (request.durationMillis != Long.MAX_VALUE) {
            Handler(looper).postDelayed({
                if (synchronized(listeners) { listeners[callback] } === listener) removeLocationUpdates(callback)
            }, request.durationMillis)
        }
        null
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void> = task {
        synchronized(listeners) { listeners.remove(callback) }?.let(locationManager::removeUpdates)
        null
    }

    private fun <T> task(block: () -> T?): Task<T> {
        val source = TaskCompletionSource<T>()
        try {
            source.setResult(block())
        } catch (e: RuntimeException) {
            source.setException(e)
        }
        return source.task
    }

    private companion object {
        val PROVIDERS = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
    }
}
