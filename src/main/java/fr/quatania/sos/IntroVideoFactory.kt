/*
 * Builds the VideoView that plays the bundled onboarding clip once. It stores the view in a shared
 * one-slot array so VideoViewDisposer can stop it later. Both normal completion and any playback
 * error call finishOnce, so onboarding moves on either way.
 */
package fr.quatania.sos

import android.content.Context
import android.net.Uri
import android.widget.VideoView

internal class IntroVideoFactory(
    private val videoViewHolder: Array<VideoView?>,
    private val finishOnce: () -> Unit
) : (Context) -> VideoView {
    override fun invoke(context: Context): VideoView = VideoView(context).also { videoView ->
        videoViewHolder[0] = videoView
        videoView.setVideoURI(
            Uri.parse("android.resource://${context.packageName}/${R.raw.safereturn_onboarding}")
        )
        videoView.setOnPreparedListener { player ->
            player.isLooping = false
            videoView.start()
        }
        videoView.setOnCompletionListener { finishOnce() }
        videoView.setOnErrorListener { _, _, _ ->
            finishOnce()
            // Returning true marks the error as handled, so VideoView neither shows its own error
            // dialog nor also fires the completion listener.
            true
        }
    }
}
