/*
 * Stateless draw routine that paints a placeholder video preview: a vertical gradient, eight
 * sloping lines and one circle, placed relative to the canvas size.
 */
package fr.quatania.sos

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

internal object VideoPreviewCanvas : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        val brush = Brush.verticalGradient(
            listOf(
                Color(0xFF172B3B),
                Color(0xFF0B1118)
            )
        )
        scope.drawRect(brush = brush)
        repeat(8) { index ->
            val y = scope.size.height * (index + 1) / 9f
            scope.drawLine(
                color = Color(0x445A728B),
                start = Offset(0f, y),
                end = Offset(scope.size.width, y - 24f),
                strokeWidth = 2f
            )
        }
        // The radius stays 28 px whatever the canvas size.
        scope.drawCircle(
            color = Color(0x66FFD56A),
            radius = 28f,
            center = Offset(
                x = scope.size.width * 0.76f,
                y = scope.size.height * 0.28f
            )
        )
    }
}
