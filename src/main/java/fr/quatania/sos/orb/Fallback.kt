package fr.quatania.sos.orb

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.View
import kotlin.math.pow

internal class Fallback(context: Context, private val state: OrbState) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        // For a 400×300 view the radius is 300 × 0.425 = 127.5.
        val radius = minOf(width, height) * .425f
        if (radius <= 0f) return
        val c = state.colors
        val r = state.rotation
        // Light direction (-0.26, -0.38, 0.89) turned by the orientation quaternion; its x/y place the highlight.
        val tx = r[1] * .89f + r[2] * .38f
        val ty = -r[2] * .26f - .89f * r[0]
        val tz = -r[0] * .38f + .26f * r[1]
        val lx = width / 2f + ((r[1] * tz - r[2] * ty - r[3] * tx) * 2f + -.26f) * radius
        val ly = height / 2f + ((r[2] * tx - r[0] * tz - r[3] * ty) * 2f + -.38f) * radius
        paint.shader = RadialGradient(
            lx,
            ly,
            radius * 1.38f,
            intArrayOf(color(c, 6, .70f), color(c, 0, .70f), color(c, 3, .18f)),
            floatArrayOf(0f, .43f, 1f),
            Shader.TileMode.CLAMP,
        )
        canvas.drawCircle(width / 2f, height / 2f, radius, paint)
    }

    /**
     * Applies the sRGB transfer encoding to a linear value. For example, 0.002 becomes 0.02584 on
     * the linear segment, while larger values take the 1/2.4 power curve.
     */
    private fun encoded(linear: Float): Float = if (linear <= .0031308f) {
        linear * 12.92f
    } else {
        1.055f * linear.pow(1f / 2.4f) - .055f
    }

    /**
     * Reads c[i], c[i+1] and c[i+2] and scales each by `boost`. It then encodes each one and
     * clamps it to 0..255, so boosted values that overflow saturate at 255.
     */
    private fun color(c: FloatArray, i: Int, boost: Float): Int {
        val r = (encoded(c[i] * boost) * 255f).toInt().coerceIn(0, 255)
        val g = (encoded(c[i + 1] * boost) * 255f).toInt().coerceIn(0, 255)
        val b = (encoded(c[i + 2] * boost) * 255f).toInt().coerceIn(0, 255)
        return Color.rgb(r, g, b)
    }
}
