/*
 * Paints a ring centred in the draw area in three layers: a blurred glow stroke drawn through the
 * platform canvas, a faint filled disc, and a thin outline. When danger is set, the glow and
 * outline are more opaque (0.62 and 0.78 instead of 0.28 and 0.38).
 */
package fr.quatania.sos

import android.graphics.BlurMaskFilter
import android.graphics.Paint
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp

/**
 * Anneau lumineux autour du disque : halo flou, disque teinté + fil fin.
 */
internal class QuickEscortEnergyCircleDrawer(
    private val accent: Color,
    private val danger: Boolean
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        // The glow needs a framework Paint carrying a BlurMaskFilter, so it is drawn on the native
        // canvas rather than through DrawScope.
        val canvas = drawScope.drawContext.canvas
        val glow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = accent.copy(alpha = if (danger) 0.62f else 0.28f).toArgb()
            style = Paint.Style.STROKE
            strokeWidth = with(drawScope) { 5.dp.toPx() }
            maskFilter = BlurMaskFilter(with(drawScope) { 12.dp.toPx() }, BlurMaskFilter.Blur.NORMAL)
        }
        // The glow radius is a fixed 20 dp, while the other two layers scale with the smaller
        // side. For example, a 100 px side gives 48 px for the disc and 42 px for the outline.
        canvas.nativeCanvas.drawCircle(
            drawScope.size.width / 2f,
            drawScope.size.height / 2f,
            with(drawScope) { 20.dp.toPx() },
            glow
        )
        drawScope.drawCircle(
            color = accent.copy(alpha = 0.08f),
            radius = drawScope.size.minDimension * 0.48f
        )
        drawScope.drawCircle(
            color = accent.copy(alpha = if (danger) 0.78f else 0.38f),
            radius = drawScope.size.minDimension * 0.42f,
            style = Stroke(width = with(drawScope) { 1.2.dp.toPx() })
        )
    }
}
