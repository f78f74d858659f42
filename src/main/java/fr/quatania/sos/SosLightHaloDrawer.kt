/*
 * Draws the SOS button's halo in layers, from back to front: a blurred red disc, a translucent red
 * disc, four fading outline rings, a red outline ring and, while a hold is in progress, a white
 * progress arc. The rings grow from 25dp to 40dp in 5dp steps while their alpha falls from 0.13 to
 * 0.067. Both states are read during each draw, so each layer uses the current light and progress
 * values.
 */
package fr.quatania.sos

import android.graphics.BlurMaskFilter
import android.graphics.Paint
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp

internal class SosLightHaloDrawer(
    private val sosLight: State<Float>,
    private val holdProgress: MutableState<Float>
) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) = with(scope) {
        // Halo rouge flouté autour du bouton SOS
        drawIntoCanvas { canvas ->
            canvas.nativeCanvas.drawCircle(
                size.width / 2f,
                size.height / 2f,
                19.dp.toPx(),
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    // The blurred disc's alpha is 0.92 times the light level, so a light of 0.5
                    // gives 0.46.
                    color = Color(0xFFFF173D).copy(alpha = 0.92f * sosLight.value).toArgb()
                    style = Paint.Style.FILL
                    // The blur radius is 15dp, converted to pixels; the blur mask filter works
                    // only on a native Paint, which is why this layer goes through the native
                    // canvas.
                    maskFilter = BlurMaskFilter(15.dp.toPx(), BlurMaskFilter.Blur.NORMAL)
                }
            )
        }
        // With no centre given, this and the later circles sit at the centre of the draw area.
        drawCircle(
            color = Color(0xFFFF173D).copy(alpha = sosLight.value * 0.25f),
            radius = 24.dp.toPx()
        )
        // Anneaux concentriques de plus en plus transparents
        repeat(4) { i ->
            drawCircle(
                color = Color(0xFFFF8A9A).copy(alpha = 0.13f - i * 0.021f),
                radius = (i * 5 + 25).dp.toPx(),
                style = Stroke(width = 0.75f.dp.toPx())
            )
        }
        // The outline ring's radius follows the area size: in an 80dp-square area it is 40 − 7 =
        // 33dp.
        drawCircle(
            color = sosRed,
            radius = size.minDimension / 2f - 7.dp.toPx(),
            style = Stroke(width = 1.2f.dp.toPx())
        )
        // The arc is skipped entirely while progress is zero or below.
        if (holdProgress.value > 0f) {
            // The arc starts at twelve o'clock (−90°) and sweeps clockwise in proportion to
            // progress, so 0.25 draws 90° and 1.0 a full circle. With no size given, it is fitted
            // to the whole draw area, outside the red ring.
            drawArc(
                color = Color.White,
                startAngle = -90f,
                sweepAngle = 360f * holdProgress.value,
                useCenter = false,
                style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round)
            )
        }
    }
}
