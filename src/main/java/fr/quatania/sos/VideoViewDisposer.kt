/*
 * Disposal for the intro video: it stops playback of the VideoView held in the shared slot, if
 * there is one, then empties the slot so the view is no longer referenced.
 */
package fr.quatania.sos

import android.widget.VideoView
import androidx.compose.runtime.DisposableEffectResult

internal class VideoViewDisposer(
    private val videoViewHolder: Array<VideoView?>
) : DisposableEffectResult {
    override fun dispose() {
        videoViewHolder[0]?.stopPlayback()
        videoViewHolder[0] = null
    }
}
