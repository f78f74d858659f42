/*
 * Turns phone orientation sensors into a true-north heading for the current display rotation,
 * reported through onHeading on the main thread. start uses a rotation-vector sensor if one
 * registers, otherwise an accelerometer and magnetometer pair. Each accepted sample becomes a
 * rotation matrix, is remapped for the screen, is shifted by the declination that setPosition
 * keeps current and is passed through HeadingFilter. Null is reported on stop, on a failed start,
 * on unreliable accuracy, or 2.5 s after the last filtered heading.
 */
package fr.quatania.sos.navigation

import android.content.Context
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import android.view.WindowManager

class PhoneHeadingSensor(context: Context, private val onHeading: (Double?) -> Unit) : SensorEventListener {
    private val manager = context.applicationContext.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val windows = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
    /**
     * Listeners and the stale timer use this handler, so sensor callbacks and timeouts run on the
     * main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val matrix = FloatArray(9)
    private val screenMatrix = FloatArray(9)
    private val acceleration = FloatArray(3)
    private val magnetic = FloatArray(3)
    private var active = false
    private var vectorMode = false
    private var referencePosition: NavPoint? = null
    private var declination = 0.0
    private var declinationAt = 0L
    /**
     * Starts far in the past so the first sample always passes the 50 ms throttle.
     */
    private var lastSample = -1_000L
    /**
     * Zero means there has been no sample from that sensor since start.
     */
    private var accelerationAt = 0L
    private var magneticAt = 0L
    private val filter = HeadingFilter()
    /**
     * Fires only if 2.5 s pass without a new filtered heading; it clears the filter and reports
     * null.
     */
    private val stale = Runnable { if (active) { filter.reset(); onHeading(null) } }

    fun setPosition(position: NavPoint?) {
        val value = position?.takeIf { it.valid() } ?: return
        val now = SystemClock.elapsedRealtime()
        // Magnetic declination changes very slowly. Recompute only on the first
        // fix, after ten minutes, or after moving at least a kilometre.
        if (referencePosition != null && now - declinationAt < 600_000 && navDistance(referencePosition!!, value) < 1_000.0) return
        // Altitude is taken as sea level; the declination is later added to the magnetic heading
        // to give a true heading.
        val field = GeomagneticField(value.lat.toFloat(), value.lng.toFloat(), 0f, System.currentTimeMillis())
        declination = field.declination.toDouble(); referencePosition = value; declinationAt = now
    }

    fun start() {
        // A call while already active does nothing; a fresh start clears the throttle, timestamps
        // and filter so that samples from an earlier session are never combined with new ones.
        if (active || manager == null) return; active = true; lastSample = -1_000; accelerationAt = 0; magneticAt = 0; filter.reset()
        try {
            val rotation = listOf(Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR)
            for (type in rotation) {
                val sensor = manager.getDefaultSensor(type) ?: continue
                if (manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI, handler)) { vectorMode = true; return }
            }
            vectorMode = false
            val accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            val geomagnetic = manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
            // The fallback needs both sensors registered; if either is missing or refuses, control
            // reaches stop below, which also unregisters any half-done registration.
            if (accelerometer != null && geomagnetic != null && manager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI, handler) && manager.registerListener(this, geomagnetic, SensorManager.SENSOR_DELAY_UI, handler)) return
        } catch (ignored: RuntimeException) {}
        // Also reached when registration throws, so callers get null whenever no heading source
        // could start.
        stop()
    }

    /**
     * Runs even when inactive, so it always emits null; removing callbacks cancels a pending stale
     * timer.
     */
    fun stop() { active = false; manager?.unregisterListener(this); handler.removeCallbacksAndMessages(null); filter.reset(); onHeading(null) }

    /**
     * When a heading sensor becomes unreliable, the filter is cleared so later readings do not
     * blend with bad ones.
     */
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) { if (active && accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE && sensor.type != Sensor.TYPE_ACCELEROMETER) { filter.reset(); onHeading(null) } }

    override fun onSensorChanged(event: SensorEvent) {
        if (!active) return; val now = SystemClock.elapsedRealtime()
        if (event.sensor.type != Sensor.TYPE_ACCELEROMETER) {
            // Unreliable heading samples are dropped; the accelerometer's
            // accuracy is not taken into account.
            if (event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) return
        }
        if (vectorMode) {
            if (event.values.size < 3) return
            if (event.values.any { it.isInfinite() || it.isNaN() }) return
            // Throttle: at most one heading every 50 ms.
            if (now - lastSample < 50L) return
            SensorManager.getRotationMatrixFromVector(matrix, event.values)
        } else {
            if (event.values.size < 3) return
            if (event.values.take(3).any { it.isInfinite() || it.isNaN() }) return
            // Copies the first three values into the buffer for this sensor and records when they
            // arrived.
            when (event.sensor.type) { Sensor.TYPE_ACCELEROMETER -> { accelerationAt = now; acceleration }; Sensor.TYPE_MAGNETIC_FIELD -> { magneticAt = now; magnetic }; else -> return }.also { for (index in 0 until 3) it[index] = event.values[index] }
            // The two sensors are sampled independently. Samples separated by
            // more than one second describe different orientations and must
            // not be composed into a heading.
            if (accelerationAt == 0L || magneticAt == 0L || now - accelerationAt > 1_000L || now - magneticAt > 1_000L) return
            // When getRotationMatrix cannot derive an orientation from the two vectors, the sample
            // is dropped without touching lastSample.
            if (now - lastSample < 50L || !SensorManager.getRotationMatrix(matrix, null, acceleration, magnetic)) return
        }
        // Set only once a rotation matrix exists, so dropped samples never delay the next one.
        lastSample = now
        val rotation = windows?.defaultDisplay?.rotation ?: Surface.ROTATION_0
        val axes = when (rotation) {
            // Samples are always posted to Main. Reading windows.defaultDisplay
            // therefore does not race a configuration orientation change.
            Surface.ROTATION_90 -> SensorManager.AXIS_Y to SensorManager.AXIS_MINUS_X
            Surface.ROTATION_180 -> SensorManager.AXIS_MINUS_X to SensorManager.AXIS_MINUS_Y
            Surface.ROTATION_270 -> SensorManager.AXIS_MINUS_Y to SensorManager.AXIS_X
            else -> SensorManager.AXIS_X to SensorManager.AXIS_Y
        }
        if (!SensorManager.remapCoordinateSystem(matrix, axes.first, axes.second, screenMatrix)) return
        val magnetic = magneticScreenHeading(screenMatrix) ?: return
        // Each emitted value restarts the stale timer for another 2.5 s.
        filter.offer(magnetic + declination, now)?.let { onHeading(it); handler.removeCallbacks(stale); handler.postDelayed(stale, 2_500) }
    }
}
