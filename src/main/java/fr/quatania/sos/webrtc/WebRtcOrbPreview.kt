package fr.quatania.sos.webrtc

import android.graphics.Bitmap

/**
 * Une miniature vidéo associée à un événement WebRTC, avec l'instant de sa capture.
 */
data class WebRtcOrbPreview(val eventId: String, val bitmap: Bitmap, val capturedAt: Long)
