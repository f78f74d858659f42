/*
 * Draws a blurred accent disc at the centre of the draw scope, then a soft accent halo and three
 * thin outer rings. The accent alpha is multiplied by journeyLight, which is read on every draw,
 * so updating that state changes the glow strength. The rings keep a fixed alpha.
 */
package fr.quatania.sos

import android.graphics.BlurMaskFilter
import android.graphics.Paint
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp

internal class ProtectionGlowDrawer(
    private val journeyAccent: Color,
    private val journeyLight: State<Float>
) : (DrawScope) -> Unit {

    /**
     * Draws the glow and the rings into the given scope.
     */
    override fun invoke(
        drawScope: DrawScope
    ) = with(drawScope) {
        val canvas = drawContext.canvas

        // The blur needs a platform Paint with a BlurMaskFilter, so this disc is drawn on the
        // native canvas. It uses an 18dp radius with a 13dp blur, and its alpha is 0.9 times the
        // light value.
        val nativeGlowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = journeyAccent.copy(alpha = 0.9f * journeyLight.value).toArgb()
            style = Paint.Style.FILL
            maskFilter = BlurMaskFilter(13.dp.toPx(), BlurMaskFilter.Blur.NORMAL)
        }
        canvas.nativeCanvas.drawCircle(
            size.width / 2,
            size.height / 2,
            18.dp.toPx(),
            nativeGlowPaint
        )
        // Compose's drawCircle centres on the scope by default. Its alpha is 0.26 times the light
        // value, so a light of 1 gives 0.26.
        drawCircle(color = journeyAccent.copy(alpha = 0.26f * journeyLight.value), radius = 23.dp.toPx())
        // Indexes 0 to 2 give radii of 24, 29 and 34 dp and alphas of 0.13, 0.108 and 0.086, so
        // the rings fade outward.
        repeat(3) { index ->
            drawCircle(
                color = Color(0xFFB6A7FF).copy(alpha = 0.13f - index * 0.022f),
                radius = (24 + index * 5).dp.toPx(),
                style = Stroke(width = 0.75f.dp.toPx())
            )
        }
    }
}
