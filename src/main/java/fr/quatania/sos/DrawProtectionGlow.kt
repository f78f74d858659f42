/*
 * Draws a soft radial glow near the top centre and a faint hairline along the top edge. The glow's
 * opacity scales with journeyLight, read on every draw, so 0 hides it and 1 gives full strength.
 */
package fr.quatania.sos

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

internal fun DrawScope.drawProtectionGlow(
    journeyAccent: Color,
    journeyLight: State<Float>
) {
    val light = journeyLight.value
    // The gradient and the circle share one centre and a 94 dp radius, so the fade reaches
    // transparent exactly at the circle's edge. At light 0.5 the accent starts at alpha 0.24 and
    // the blue at 0.09.
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(
                journeyAccent.copy(alpha = light * 0.48f),
                OrbBlue.copy(alpha = light * 0.18f),
                Color.Transparent
            ),
            center = Offset(size.width / 2f, 43.dp.toPx()),
            radius = 94.dp.toPx()
        ),
        radius = 94.dp.toPx(),
        center = Offset(size.width / 2f, 43.dp.toPx())
    )
    drawLine(
        color = Color.White.copy(alpha = 0.10f),
        start = Offset(24.dp.toPx(), 1.dp.toPx()),
        end = Offset(size.width - 24.dp.toPx(), 1.dp.toPx()),
        strokeWidth = 0.7.dp.toPx()
    )
}
