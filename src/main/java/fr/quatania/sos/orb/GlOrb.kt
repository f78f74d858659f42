/*
 * Draws an animated orb by running a fragment shader over the whole view, using EGL and OpenGL ES
 * 2.0 on a dedicated handler thread. The UI side calls frame(), which packs the latest inputs into
 * a 27-float array under a lock and posts at most one pending draw. The draw task copies that
 * array, uploads it as twelve uniforms, draws one triangle and swaps buffers. EGL setup, resizing,
 * teardown and drawing are all posted to the same thread, so GL and EGL state is only touched
 * there. ready runs on the UI thread once setup succeeds; failure runs on the GL thread after any
 * setup or draw error.
 */
package fr.quatania.sos.orb

import android.content.Context
import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.GLES20
import android.os.Handler
import android.os.HandlerThread
import android.view.TextureView
import java.nio.ByteBuffer
import java.nio.ByteOrder

internal class GlOrb(
        context: Context,
        private val ready: () -> Unit,
        private val failure: (String) -> Unit,
) : TextureView(context), TextureView.SurfaceTextureListener {
    private val thread =
            HandlerThread("SafeReturnOrbGPU").apply { start() }
    private val handler = Handler(thread.looper)
    private var display = EGL14.EGL_NO_DISPLAY
    private var eglContext = EGL14.EGL_NO_CONTEXT
    private var surface = EGL14.EGL_NO_SURFACE
    private var program = 0
    private var vertexShader = 0
    private var fragmentShader = 0
    /**
     * Uniform handles, filled in the same order as the names array in setup and read by index in
     * drawFrame.
     */
    private val locations = IntArray(12)
    /**
     * Slots: 2..5 phase, 6 breath, 7..15 palette colors, 16..17 touch, 18 touch age, 19 touch
     * strength, 20 quality detail, 21 pulse, 22 urgency, 23..26 rotation.
     */
    private val values = FloatArray(27)
    private val snapshot = FloatArray(27)
    /**
     * True while a drawFrame post is pending, so repeated frame() calls overwrite values instead
     * of posting extra draws.
     */
    private var queued = false
    private var released = false
    private var widthPx = 0
    private var heightPx = 0
    /**
     * Wall time in milliseconds of the last successful upload, draw and swap, readable from other
     * threads.
     */
    @Volatile var costMs = 0.0
        private set
    // One oversized triangle that covers the whole viewport.
    private val vertices =
            ByteBuffer.allocateDirect(6 * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer()
                    .apply {
                        // The three vertices (-1,-1), (3,-1) and (-1,3) form a triangle that
                        // contains the whole square from -1 to 1.
                        put(floatArrayOf(-1f, -1f, 3f, -1f, -1f, 3f))
                        // The direct buffer is rewound so glVertexAttribPointer reads from the
                        // first vertex.
                        position(0)
                    }
    private val drawFrame =
            Runnable {
                // Take a copy of the latest inputs so the lock is not held while drawing.
                synchronized(values) {
                    values.copyInto(snapshot)
                    // Clearing queued before drawing lets a frame() that arrives mid-draw post a
                    // new run with its fresh values.
                    queued = false
                }
                // Before setup finishes, or after a failure has reset the handles, the inputs are
                // consumed and nothing is drawn.
                if (program == 0 || surface == EGL14.EGL_NO_SURFACE) return@Runnable
                try {
                    val start = System.nanoTime()
                    GLES20.glViewport(0, 0, widthPx, heightPx)
                    GLES20.glUseProgram(program)
                    GLES20.glUniform2f(
                            locations[0],
                            widthPx.toFloat(),
                            heightPx.toFloat()
                    )
                    // The vector forms read consecutive slots from the given offset: here
                    // snapshot[2..5] become the four components.
                    GLES20.glUniform4fv(locations[1], 1, snapshot, 2)
                    GLES20.glUniform1f(locations[2], snapshot[6])
                    GLES20.glUniform3fv(locations[3], 1, snapshot, 7)
                    GLES20.glUniform3fv(locations[4], 1, snapshot, 10)
                    GLES20.glUniform3fv(locations[5], 1, snapshot, 13)
                    GLES20.glUniform2f(locations[6], snapshot[16], snapshot[17])
                    GLES20.glUniform1f(locations[7], snapshot[18])
                    GLES20.glUniform1f(locations[8], snapshot[19])
                    GLES20.glUniform1f(locations[9], snapshot[20])
                    GLES20.glUniform2f(locations[10], snapshot[21], snapshot[22])
                    GLES20.glUniform4fv(locations[11], 1, snapshot, 23)
                    GLES20.glEnableVertexAttribArray(0)
                    GLES20.glVertexAttribPointer(
                            0,
                            2,
                            GLES20.GL_FLOAT,
                            false,
                            0,
                            vertices
                    )
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 3)
                    check(EGL14.eglSwapBuffers(display, surface)) { "EGL swap" }
                    check(GLES20.glGetError() == GLES20.GL_NO_ERROR) {
                        "GL draw"
                    }
                    costMs = (System.nanoTime() - start) / 1_000_000.0
                } catch (cause: Exception) {
                    // destroy() zeroes program and surface, so draws posted afterwards return
                    // early at the guard above.
                    destroy()
                    failure(cause.javaClass.simpleName)
                }
            }
    init {
        // A non-opaque view lets the content behind it show through wherever the shader writes
        // transparent pixels.
        isOpaque = false
        surfaceTextureListener = this
    }

    /**
     * phase must hold at least five floats: four phase values and a breath value.
     */
    fun frame(
            state: OrbState,
            phase: FloatArray,
            now: Double,
            reduced: Boolean
    ) {
        // The lock guards values, queued and released against the draw thread and release().
        synchronized(values) {
            // Once released, no inputs are written and no draw is posted.
            if (released) return
            values[0] = width.toFloat()
            values[1] = height.toFloat()
            for (i in 0..3) values[2 + i] = phase[i]
            values[6] = phase[4]
            state.colors.copyInto(values, 7)
            values[16] = state.touchX
            values[17] = state.touchY
            values[18] = state.touchAge(now)
            // With reduced set, touch strength and urgency are forced to zero and pulse gets the
            // flag.
            values[19] = if (reduced) 0f else OrbState.TAP_STRENGTH
            // state.quality indexes OrbConfig.details, so it must be 0, 1 or 2.
            values[20] = OrbConfig.details[state.quality]
            values[21] = state.pulse(reduced)
            values[22] = if (!reduced) state.urgency.toFloat() else 0f
            state.rotation.copyInto(values, 23)
            if (queued) return
            queued = true
        }
        // Posting happens outside the lock; only the call that flipped queued from false to true
        // gets here.
        handler.post(drawFrame)
    }

    /**
     * Returns the compiled shader handle, or deletes it and rethrows; the check message carries
     * the compile log.
     */
    private fun compile(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        try {
            GLES20.glShaderSource(shader, source)
            GLES20.glCompileShader(shader)
            val status = IntArray(1)
            GLES20.glGetShaderiv(
                    shader,
                    GLES20.GL_COMPILE_STATUS,
                    status,
                    0
            )
            check(status[0] != 0) { GLES20.glGetShaderInfoLog(shader) }
            return shader
        } catch (cause: Exception) {
            GLES20.glDeleteShader(shader)
            throw cause
        }
    }

    override fun onSurfaceTextureAvailable(
            texture: SurfaceTexture,
            width: Int,
            height: Int
    ) {
        // Setup runs on the GL thread; the released check skips it if release() was already
        // called.
        handler.post {
            if (released) return@post
            try {
                widthPx = width
                heightPx = height
                display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
                val version = IntArray(2)
                // eglInitialize writes the major version into version[0] and the minor into
                // version[1].
                check(EGL14.eglInitialize(display, version, 0, version, 1))
                // Requests an ES2-renderable config with 8 bits for each of red, green, blue and
                // alpha.
                val eglConfigAttrs =
                        intArrayOf(
                                EGL14.EGL_RENDERABLE_TYPE,
                                EGL14.EGL_OPENGL_ES2_BIT,
                                EGL14.EGL_RED_SIZE, 8,
                                EGL14.EGL_GREEN_SIZE, 8,
                                EGL14.EGL_BLUE_SIZE, 8,
                                EGL14.EGL_ALPHA_SIZE, 8,
                                EGL14.EGL_NONE
                        )
                val configs = arrayOfNulls<EGLConfig>(1)
                val count = IntArray(1)
                // At most one config is asked for; setup fails unless at least one is found.
                check(
                        EGL14.eglChooseConfig(
                                display,
                                eglConfigAttrs,
                                0,
                                configs,
                                0,
                                1,
                                count,
                                0
                        ) && count[0] > 0
                )
                eglContext = EGL14.eglCreateContext(
                        display,
                        configs[0],
                        EGL14.EGL_NO_CONTEXT,
                        intArrayOf(
                                EGL14.EGL_CONTEXT_CLIENT_VERSION,
                                2,
                                EGL14.EGL_NONE
                        ),
                        0
                )
                surface = EGL14.eglCreateWindowSurface(
                        display,
                        configs[0],
                        texture,
                        intArrayOf(EGL14.EGL_NONE),
                        0
                )
                check(
                        EGL14.eglMakeCurrent(
                                display,
                                surface,
                                surface,
                                eglContext
                        )
                )
                // The vertex shader passes each triangle corner straight through as a clip-space
                // position.
                vertexShader =
                        compile(
                                GLES20.GL_VERTEX_SHADER,
                                "attribute vec2 position; void main(){gl_Position=vec4(position,0.,1.);}"
                        )
                val fragmentSource =
                        context.assets.open("orb/orb.frag").bufferedReader().use {
                            it.readText()
                        }
                fragmentShader =
                        compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource)
                program = GLES20.glCreateProgram()
                GLES20.glAttachShader(program, vertexShader)
                GLES20.glAttachShader(program, fragmentShader)
                // Binding before linking fixes "position" at attribute index 0, the index
                // drawFrame enables and feeds.
                GLES20.glBindAttribLocation(program, 0, "position")
                GLES20.glLinkProgram(program)
                val linked = IntArray(1)
                GLES20.glGetProgramiv(
                        program,
                        GLES20.GL_LINK_STATUS,
                        linked,
                        0
                )
                check(linked[0] != 0) { GLES20.glGetProgramInfoLog(program) }
                val names =
                        arrayOf(
                                "uResolution",
                                "uPhase",
                                "uBreath",
                                "uPaletteA",
                                "uPaletteB",
                                "uPaletteC",
                                "uTouch",
                                "uTouchAge",
                                "uTouchStrength",
                                "uQuality",
                                "uHeartbeat",
                                "uRotation"
                        )
                // A name absent from the linked program yields -1, which glUniform calls silently
                // ignore.
                for (i in locations.indices) {
                    locations[i] = GLES20.glGetUniformLocation(
                            program,
                            names[i]
                    )
                }
                // View.post runs ready on the UI thread.
                post { ready() }
            } catch (cause: Exception) {
                destroy()
                // The message, usually a shader or link log, is cut to 240 characters.
                failure(cause.message?.take(240) ?: "EGL init")
            }
        }
    }

    override fun onSurfaceTextureSizeChanged(
            texture: SurfaceTexture,
            width: Int,
            height: Int
    ) {
        // The new size takes effect in the next drawFrame's viewport and uResolution.
        handler.post {
            widthPx = width
            heightPx = height
        }
    }

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        // Handler.post returns false when the looper is quitting, as after release(); the texture
        // is then released right here.
        if (!handler.post {
                destroy()
                texture.release()
            }
        ) {
            texture.release()
        }
        // Returning false means this code releases the SurfaceTexture itself, after the EGL
        // surface on it is destroyed.
        return false
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit

    /**
     * Must run on the GL thread where the context is current; resetting every handle makes
     * repeated calls no-ops.
     */
    private fun destroy() {
        if (display != EGL14.EGL_NO_DISPLAY) {
            if (program != 0) GLES20.glDeleteProgram(program)
            if (vertexShader != 0) GLES20.glDeleteShader(vertexShader)
            if (fragmentShader != 0) GLES20.glDeleteShader(fragmentShader)
            EGL14.eglMakeCurrent(
                    display,
                    EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT
            )
            if (surface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(display, surface)
            }
            if (eglContext != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(display, eglContext)
            }
            EGL14.eglTerminate(display)
            EGL14.eglReleaseThread()
        }
        program = 0
        vertexShader = 0
        fragmentShader = 0
        display = EGL14.EGL_NO_DISPLAY
        surface = EGL14.EGL_NO_SURFACE
        eglContext = EGL14.EGL_NO_CONTEXT
    }

    fun release() {
        synchronized(values) {
            if (released) return
            released = true
        }
        // Teardown runs behind any pending draw on the GL thread; quitSafely then lets
        // already-queued messages finish before the looper stops.
        handler.post {
            destroy()
            thread.quitSafely()
        }
    }
}
