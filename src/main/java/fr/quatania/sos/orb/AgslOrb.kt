/*
 * Shows the orb by drawing a full-view rectangle with an AGSL shader that is loaded from the app's
 * assets and compiled off the UI thread. Once the shader is installed on the UI thread, `ready`
 * runs. Any error while compiling or drawing reaches `failure` as just the exception's simple
 * class name. Callers push each frame's uniforms through `frame`, which then invalidates. `onDraw`
 * then supplies the view size and fills the view with the shader paint.
 */
package fr.quatania.sos.orb

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RuntimeShader
import android.os.Build
import android.view.View
import androidx.annotation.RequiresApi
import java.util.concurrent.Executors

@RequiresApi(Build.VERSION_CODES.TIRAMISU)
internal class AgslOrb(
    context: Context,
    ready: () -> Unit,
    private val failure: (String) -> Unit,
) : View(context) {
    private var compiled: RuntimeShader? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        // Every instance shares one background thread, so shader loads and compiles run one at a
        // time.
        compiler.execute {
            try {
                val source = context.assets.open("orb/orb.agsl").bufferedReader().use { it.readText() }
                val built = RuntimeShader(source)
                // Posting keeps the writes to `compiled` and `paint.shader` on the UI thread,
                // which is where `frame` and `onDraw` read them. `ready` fires only after the
                // shader is installed.
                post {
                    compiled = built
                    paint.shader = built
                    ready()
                }
            } catch (e: Exception) {
                post { failure(e.javaClass.simpleName) }
            }
        }
    }

    /**
     * phase needs at least five entries and state.colors at least nine; before compilation finishes
     * frames are dropped silently.
     */
    fun frame(state: OrbState, phase: FloatArray, now: Double, reduced: Boolean) {
        val shader = compiled ?: return
        shader.setFloatUniform("uPhase", phase[0], phase[1], phase[2], phase[3])
        shader.setFloatUniform("uBreath", phase[4])
        shader.setFloatUniform("uPaletteA", state.colors[0], state.colors[1], state.colors[2])
        shader.setFloatUniform("uPaletteB", state.colors[3], state.colors[4], state.colors[5])
        shader.setFloatUniform("uPaletteC", state.colors[6], state.colors[7], state.colors[8])
        shader.setFloatUniform("uTouch", state.touchX, state.touchY)
        shader.setFloatUniform("uTouchAge", state.touchAge(now))
        // In reduced mode the touch ripple is switched off here, and the heartbeat urgency is
        // zeroed below.
        shader.setFloatUniform("uTouchStrength", if (reduced) 0f else OrbState.TAP_STRENGTH)
        // state.quality must be a valid index into OrbConfig.details.
        shader.setFloatUniform("uQuality", OrbConfig.details[state.quality])
        shader.setFloatUniform("uRotation", state.rotation)
        shader.setFloatUniform(
            "uHeartbeat",
            state.pulse(reduced),
            if (reduced) 0f else state.urgency.toFloat(),
        )
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // RuntimeShader paints only on a hardware-accelerated canvas. A software canvas or a
        // zero-sized view draws nothing.
        if (!isHardwareAccelerated || width <= 0 || height <= 0) return
        try {
            val shader = compiled ?: return
            // Resolution is set at draw time rather than in `frame`, so the current size is always
            // used after a resize.
            shader.setFloatUniform("uResolution", width.toFloat(), height.toFloat())
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        } catch (e: Exception) {
            post { failure(e.javaClass.simpleName) }
        }
    }

    companion object {
        /**
         * A daemon thread, so a pending compile never keeps the process alive.
         */
        private val compiler = Executors.newSingleThreadExecutor { work ->
            Thread(work, "SafeReturnOrbCompile").apply { isDaemon = true }
        }
    }
}
