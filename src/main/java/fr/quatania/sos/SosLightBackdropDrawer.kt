/*
 * Paints a red radial glow near the top centre whose strength follows sosLight, plus a faint white
 * hairline near the top edge. The light value is read on every draw, so each draw uses its current
 * value.
 */
package fr.quatania.sos

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

internal class SosLightBackdropDrawer(
    private val sosLight: State<Float>
) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) = with(scope) {
        // The gradient stops scale with the light level: at 1.0 the alphas are 0.48, 0.18, then
        // transparent, and at 0 the whole glow is invisible.
        val redGlow = listOf(
            Color(0xFFFF173D).copy(alpha = sosLight.value * 0.48f),
            Color(0xFFFF3B46).copy(alpha = sosLight.value * 0.18f),
            Color.Transparent
        )
        // The gradient and the circle share the same centre, 44dp down, and the same 102dp radius,
        // so the gradient fades fully out exactly at the circle's edge.
        drawCircle(
            brush = Brush.radialGradient(
                colors = redGlow,
                center = Offset(size.width / 2f, 44.dp.toPx()),
                radius = 102.dp.toPx()
            ),
            radius = 102.dp.toPx(),
            center = Offset(size.width / 2f, 44.dp.toPx())
        )
        // The line sits 1dp from the top, inset 24dp on each side: on a 360dp-wide area it runs
        // from 24dp to 336dp.
        drawLine(
            color = Color.White.copy(alpha = 0.08f),
            start = Offset(24.dp.toPx(), 1.dp.toPx()),
            end = Offset(size.width - 24.dp.toPx(), 1.dp.toPx()),
            strokeWidth = 0.7f.dp.toPx()
        )
    }
}
