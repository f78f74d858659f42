/*
 * Keeps the animated state of an orb. A score sets a target color palette and a target urgency,
 * and each frame's update eases the colors and urgency toward them. Urgency speeds up the motion
 * phase and the heartbeat that phase and pulse read. Drags and flings turn a rotation quaternion,
 * and an inertial spin needs advanceSpin called once per frame. sampleCost changes a quality level
 * from measured frame cost.
 */
package fr.quatania.sos.orb

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

class OrbState {
    /**
     * Live palette, changed in place; start and target are the endpoints of the current color
     * transition.
     */
    val colors = OrbConfig.unknown.copyOf()

    private val start = colors.copyOf()
    private var target = colors.copyOf()
    /**
     * At negative infinity the transition progress is infinite and is clamped to 1, so colors jump
     * straight to target.
     */
    private var changedAt = Double.NEGATIVE_INFINITY
    /**
     * NaN makes the next update use dt of 0 rather than the time since an unknown earlier frame.
     */
    private var lastTime = Double.NaN
    private var targetUrgency = 0.0
    private var spinX = 0f
    private var spinY = 0f
    private var spinStartedAt = 0.0
    private var spinDuration = 0.0
    private var spinElapsed = 0.0
    private var touchedAt = Double.NEGATIVE_INFINITY
    private var pressure = 0.0
    private var stable = 0.0
    private var lastQualityChange = Double.NEGATIVE_INFINITY

    /**
     * Unit quaternion in x, y, z, w order, starting at identity.
     */
    val rotation = floatArrayOf(0f, 0f, 0f, 1f)
    var quality = 1
        private set
    var touchX = 0f
        private set
    var touchY = 0f
        private set
    var elapsed = 0.0
        private set
    var urgency = 0.0
        private set
    var motionElapsed = 0.0
        private set
    var heartbeatCycles = 0.0
        private set

    fun rotate(dx: Float, dy: Float) {
        val angle = hypot(dx.toDouble(), dy.toDouble()).toFloat()
        if (angle == 0f) return

        val half = angle * 0.5f
        // A drag of length angle turns by angle radians about the on-screen axis (dy, -dx, 0);
        // dividing by angle normalizes that axis.
        val s = sin(half) / angle
        val x = dy * s
        val y = -dx * s
        val w = cos(half)
        val (ox, oy, oz, ow) = rotation
        // Compose the current orientation with the rotation about (x, y, 0), then renormalize.
        val nx = ox * w + ow * x - oz * y
        val ny = oy * w + ow * y + oz * x
        val nz = oz * w + ox * y - oy * x
        val nw = ow * w - ox * x - oy * y
        // Renormalizing keeps float rounding from slowly scaling the quaternion.
        val value = sqrt(nx * nx + ny * ny + nz * nz + nw * nw)
        rotation[0] = nx / value
        rotation[1] = ny / value
        rotation[2] = nz / value
        rotation[3] = nw / value
    }

    fun startSpin(vx: Float, vy: Float, now: Double) {
        stopSpin()
        val speed = hypot(vx.toDouble(), vy.toDouble()).toFloat()
        // stopSpin has already zeroed the duration, so a slow or non-finite fling leaves the orb
        // still.
        if (speed < 0.8f || speed.isInfinite() || speed.isNaN()) return

        val clamped = min(speed, 8f)
        // Keeps the direction but limits the speed: (10, 0) becomes (8, 0).
        val factor = clamped / speed
        spinX = vx * factor
        spinY = vy * factor
        spinStartedAt = now
        spinElapsed = 0.0
        // Time for the decaying speed to fall to 0.12: speed 8 gives ln(66.7)·0.65 ≈ 2.73, capped
        // to 2.7; speed 0.8 gives about 1.23 s.
        spinDuration = min(2.7, ln(clamped / 0.12) * SPIN_DECAY_SECONDS)
    }

    fun advanceSpin(now: Double) {
        if (!spinning) return

        // Time moves forward only and stops at spinDuration, which ends the spin.
        val next = (now - spinStartedAt).coerceIn(spinElapsed, spinDuration)
        // Distance covered by the exponentially decaying spin between the last and current step.
        val amount = SPIN_DECAY_SECONDS * (
            exp(-spinElapsed / SPIN_DECAY_SECONDS) -
                exp(-next / SPIN_DECAY_SECONDS)
            )
        // amount is the integral of exp(-t/0.65) over the step, so the angle is the speed
        // integrated over that interval.
        rotate(spinX * amount.toFloat(), spinY * amount.toFloat())
        spinElapsed = next
    }

    fun stopSpin() {
        // spinElapsed is at least 0, so a zero duration makes spinning false.
        spinDuration = 0.0
    }

    val spinning: Boolean
        get() = spinElapsed < spinDuration

    fun setScore(score: Int?, centerAvailable: Boolean, now: Double, danger: Boolean = false) {
        val next = palette(score, centerAvailable)
        // Brings colors up to now first, so the new transition starts from the color currently
        // shown.
        update(now, false)
        targetUrgency = if (danger) {
            1.0
        } else if (score == null) {
            OrbConfig.UNAVAILABLE_URGENCY
        } else {
            // Score 90 or more gives 0, 45 gives 0.5 and 0 gives 1; with the center unavailable,
            // urgency is at least UNAVAILABLE_URGENCY.
            max(
                if (centerAvailable) 0.0 else OrbConfig.UNAVAILABLE_URGENCY,
                ((90 - score.coerceIn(0, 100)) / 90.0).coerceIn(0.0, 1.0),
            )
        }

        // An unchanged palette keeps the running transition; the urgency is still updated.
        if (next.contentEquals(target)) return

        colors.copyInto(start)
        target = next
        changedAt = now
        // Unavailable or unknown states snap at once instead of blending.
        if (!centerAvailable || score == null) {
            next.copyInto(colors)
            next.copyInto(start)
        }
    }

    fun update(now: Double, reduced: Boolean) {
        // dt is limited to 0–0.1 s, so pauses or a clock running backwards cause no jump.
        val dt = if (lastTime.isInfinite() || lastTime.isNaN()) 0.0 else (now - lastTime).coerceIn(0.0, 0.1)
        elapsed += dt
        lastTime = now

        if (reduced) {
            urgency = targetUrgency
        } else {
            val previousUrgency = urgency
            // Closed-form integral of the exponentially approaching urgency over dt, so motion and
            // heartbeat gain exactly the urgency accumulated in the step.
            val v = OrbConfig.RESPONSE_SECONDS * (previousUrgency - targetUrgency) * (1 - exp(-dt / OrbConfig.RESPONSE_SECONDS)) + targetUrgency * dt
            urgency = targetUrgency + (previousUrgency - targetUrgency) * exp(-dt / OrbConfig.RESPONSE_SECONDS)
            motionElapsed += 3.2 * v + dt
            // Beats per minute go from CALM to URGENT in proportion to urgency; dividing by 60
            // gives cycles, and % 1 keeps the fraction.
            heartbeatCycles = (heartbeatCycles + (dt * OrbConfig.CALM_BPM + v * (OrbConfig.URGENT_BPM - OrbConfig.CALM_BPM)) / 60) % 1
        }

        // Reduced mode snaps colors and urgency; the motion phase and heartbeat stay still.
        if (reduced) {
            target.copyInto(colors)
            target.copyInto(start)
            changedAt = Double.NEGATIVE_INFINITY
            return
        }

        val progress = if (reduced) 1f else ((now - changedAt) / OrbConfig.TRANSITION).toFloat().coerceIn(0f, 1f)
        if (progress >= 1f) {
            target.copyInto(colors)
            return
        }

        // Smoothstep: progress 0.25 becomes 0.156 and 0.5 stays 0.5.
        val eased = progress * progress * (3f - 2f * progress)
        for (i in colors.indices) {
            colors[i] = start[i] + (target[i] - start[i]) * eased
        }
    }

    fun resume() {
        lastTime = Double.NaN
    }

    fun touch(x: Float, y: Float, now: Double) {
        touchX = x
        touchY = y
        touchedAt = now
    }

    /**
     * Before any touch, touchedAt is negative infinity, so the age is 10.
     */
    fun touchAge(now: Double): Float = (now - touchedAt).coerceIn(0.0, 10.0).toFloat()

    /**
     * out needs at least five slots.
     */
    fun phase(out: FloatArray, reduced: Boolean) {
        val phase = if (reduced) 0.0 else motionElapsed
        out[0] = sin(phase * 0.037).toFloat()
        out[1] = cos(phase * 0.029).toFloat()
        out[2] = sin(phase * 0.017).toFloat()
        out[3] = cos(phase * 0.023).toFloat()
        out[4] = sin(phase * 2.0 * PI / 6.7).toFloat()
    }

    fun pulse(reduced: Boolean): Float {
        if (reduced) return 0f

        val cycle = heartbeatCycles
        val first = (cycle - 0.16) / 0.075
        val second = (cycle - 0.38) / 0.100
        // Two Gaussian beats per cycle, at 0.16 and at 0.38, the second at 0.55 height.
        return (exp(-first * first) + 0.55 * exp(-second * second)).toFloat().coerceIn(0f, 1f)
    }

    /**
     * Frames over 13.5 ms add their dt to pressure and frames under 8 ms add it to stable. After a
     * 10 s cooldown, 2 s of pressure raises quality toward 2 and 12 s of stable lowers it toward
     * 0.
     */
    fun sampleCost(ms: Double, dt: Double, constrained: Boolean, now: Double) {
        if (constrained) {
            quality = 2
            pressure = 0.0
            stable = 0.0
            lastQualityChange = now
            return
        }

        when {
            ms > 13.5 -> {
                pressure += dt
                stable = 0.0
            }
            ms < 8.0 -> {
                stable += dt
                pressure = 0.0
            }
            else -> {
                pressure = 0.0
                stable = 0.0
            }
        }

        if (now - lastQualityChange < 10) return

        if (pressure > 2 && quality < 2) {
            quality++
            pressure = 0.0
            stable = 0.0
            lastQualityChange = now
        }
        // The when has zeroed pressure or stable, so at most one of the two changes happens per
        // call.
        if (stable > 12 && quality > 0) {
            quality--
            stable = 0.0
            pressure = 0.0
            lastQualityChange = now
        }
    }

    companion object {
        private const val SPIN_DECAY_SECONDS = 0.65
        const val TAP_STRENGTH = 0.35f

        fun palette(score: Int?, available: Boolean): FloatArray {
            if (!available) return OrbConfig.colors[0].copyOf()
            if (score == null) return OrbConfig.unknown.copyOf()

            val clamped = score.coerceIn(0, 100)
            // If no anchor is at least the score, indexOfFirst gives -1 and coerceAtLeast turns it
            // into 0.
            val stop = OrbConfig.anchors.indexOfFirst { it >= clamped }.coerceAtLeast(0)
            if (stop == 0) return OrbConfig.colors[0].copyOf()

            // Linear blend between the two anchor colors surrounding the score.
            val previous = stop - 1
            // With anchors 50 and 70, score 60 gives amount 0.5, an even mix of the two colors.
            val amount = (clamped - OrbConfig.anchors[previous]).toFloat() /
                (OrbConfig.anchors[stop] - OrbConfig.anchors[previous])
            return FloatArray(9) { index ->
                OrbConfig.colors[previous][index] * (1 - amount) + OrbConfig.colors[stop][index] * amount
            }
        }
    }
}
