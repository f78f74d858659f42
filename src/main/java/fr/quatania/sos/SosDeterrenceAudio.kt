/*
 * Plays a looping alarm sound at the highest output the device allows, then puts the user's sound
 * settings back when stopped. start() first records the current ringer mode, interruption filter
 * and stream volumes in outputSnapshot, then raises them, takes exclusive alarm audio focus and a
 * partial wake lock before playing. Playback tries MediaPlayer on the raw resource first, and on
 * any failure switches to a static AudioTrack fed with WAV samples or a synthesized siren. stop()
 * tears this down in the reverse order and restores the snapshot.
 */
package fr.quatania.sos

import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets
import kotlin.math.PI
import kotlin.math.sin

class SosDeterrenceAudio(context: Context) {

    private val appContext: Context = context.applicationContext
    private val audioManager: AudioManager =
        appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var audioTrack: AudioTrack? = null
    private var mediaPlayer: MediaPlayer? = null
    private var focusRequest: AudioFocusRequest? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Holds the settings as they were before the first start(); null means there is nothing to
     * restore.
     */
    private var outputSnapshot: AudioOutputSnapshot? = null

    /**
     * Settings, focus and wake lock are applied on every call, even when sound is already playing,
     * so a repeated call re-raises volumes changed since the first one.
     */
    fun start() {
        maximizeAllowedOutput()
        requestAlarmFocus()
        acquireWakeLock()
        // Returns early to avoid restarting a sound that is already playing from either path.
        if (mediaPlayer?.isPlaying == true || audioTrack?.playState == AudioTrack.PLAYSTATE_PLAYING) {
            return
        }
        // Any exception from the MediaPlayer path, including a missing resource, sends control to
        // the AudioTrack path.
        runCatching {
            stopPlayback()
            startMediaPlayer()
        }.onFailure { error ->
            Log.w(TAG, "MediaPlayer alerte indisponible, fallback AudioTrack: ${error.message}", error)
            startAudioTrackFallback()
        }
    }

    /**
     * Playback stops before focus and wake lock are released, and settings are restored last,
     * after the sound has ended.
     */
    fun stop() {
        stopPlayback()
        abandonAlarmFocus()
        releaseWakeLock()
        restoreOutput()
    }

    private fun maximizeAllowedOutput() {
        // Must run before any setting changes, or the snapshot would record already-raised values.
        captureOutputSnapshot()

        runCatching {
            val notificationManager = appContext.getSystemService(NotificationManager::class.java)!!
            // Changing the interruption filter needs notification policy access, so without it Do
            // Not Disturb is left as it is.
            if (notificationManager.isNotificationPolicyAccessGranted) {
                notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
            }
        }

        runCatching {
            audioManager.ringerMode = AudioManager.RINGER_MODE_NORMAL
        }

        VOLUME_STREAMS.forEach { stream ->
            runCatching {
                // Volumes are left alone on devices with fixed volume.
                if (!audioManager.isVolumeFixed) {
                    // Unmuting comes first because setting a level on a muted stream may not make
                    // it audible.
                    audioManager.adjustStreamVolume(stream, AudioManager.ADJUST_UNMUTE, 0)
                    audioManager.setStreamVolume(stream, audioManager.getStreamMaxVolume(stream), 0)
                }
            }.onFailure { error ->
                Log.w(TAG, "Volume stream $stream non modifiable: ${error.message}")
            }
        }
    }

    private fun captureOutputSnapshot() {
        // Later calls keep the first snapshot, so restore returns to the state before the alarm
        // rather than to the maximized one.
        if (outputSnapshot != null) return

        // Null when policy access is missing or the read fails, so restoreOutput will not touch
        // the filter.
        val currentInterruptionFilter = runCatching {
            val notificationManager = appContext.getSystemService(NotificationManager::class.java)!!
            if (notificationManager.isNotificationPolicyAccessGranted) {
                notificationManager.currentInterruptionFilter
            } else {
                null
            }
        }.getOrNull()

        val currentRingerMode = runCatching {
            audioManager.ringerMode
        }.getOrNull()

        // One entry per stream; a failed read stores null and that stream is skipped on restore.
        val volumes = VOLUME_STREAMS.associateWith { stream ->
            runCatching { audioManager.getStreamVolume(stream) }.getOrNull()
        }

        outputSnapshot = AudioOutputSnapshot(
            ringerMode = currentRingerMode,
            interruptionFilter = currentInterruptionFilter,
            streamVolumes = volumes,
        )
    }

    private fun restoreOutput() {
        val snapshot = outputSnapshot ?: return
        // Cleared before restoring, so a second stop() or a stop() without start() returns at
        // once.
        outputSnapshot = null

        if (!audioManager.isVolumeFixed) {
            snapshot.streamVolumes.forEach { (stream, volume) ->
                if (volume != null) {
                    runCatching {
                        val maxVolume = audioManager.getStreamMaxVolume(stream)
                        // A saved level above the current maximum is clamped, for example 9 with a
                        // maximum of 7 is set to 7.
                        audioManager.setStreamVolume(stream, volume.coerceIn(0, maxVolume), 0)
                    }.onFailure { error ->
                        Log.w(TAG, "Volume stream $stream non restaure: ${error.message}")
                    }
                }
            }
        }

        snapshot.ringerMode?.let { ringerMode ->
            runCatching { audioManager.ringerMode = ringerMode }
        }

        snapshot.interruptionFilter?.let { interruptionFilter ->
            runCatching {
                val notificationManager = appContext.getSystemService(NotificationManager::class.java)!!
                if (notificationManager.isNotificationPolicyAccessGranted) {
                    notificationManager.setInterruptionFilter(interruptionFilter)
                }
            }
        }
    }

    private fun requestAlarmFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Exclusive transient focus asks other apps to go silent, and the empty listener means
            // focus loss never stops the alarm.
            val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                .setAudioAttributes(alarmAttributes())
                .setAcceptsDelayedFocusGain(false)
                .setOnAudioFocusChangeListener({ }, Handler(Looper.getMainLooper()))
                .build()
            runCatching { audioManager.requestAudioFocus(request) }
            // Stored even if the request call failed, so abandonAlarmFocus always has a request to
            // hand back.
            focusRequest = request
        } else {
            @Suppress("DEPRECATION")
            runCatching {
                audioManager.requestAudioFocus(
                    null,
                    AudioManager.STREAM_ALARM,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                )
            }
        }
    }

    private fun abandonAlarmFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focusRequest?.let { request ->
                runCatching { audioManager.abandonAudioFocusRequest(request) }
            }
            focusRequest = null
        } else {
            // Abandoning with a null listener matches the pre-O request, which also passed null.
            @Suppress("DEPRECATION")
            runCatching { audioManager.abandonAudioFocus(null) }
        }
    }

    private fun acquireWakeLock() {
        // An already-held lock is kept, so repeated start() calls do not create extra locks.
        if (wakeLock?.isHeld == true) return
        val powerManager = appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "FTD84::SosDeterrenceAudio",
        ).apply {
            // Not reference counted, so one release() frees it however many times it was acquired;
            // the timeout frees it anyway after AUDIO_WAKE_LOCK_TIMEOUT_MS.
            setReferenceCounted(false)
            acquire(AUDIO_WAKE_LOCK_TIMEOUT_MS)
        }
    }

    private fun releaseWakeLock() {
        runCatching {
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
            }
        }
        wakeLock = null
    }

    /**
     * Each call has its own runCatching so that a failing stop or pause still lets release run,
     * and both fields are cleared whatever happened.
     */
    private fun stopPlayback() {
        mediaPlayer?.let { player ->
            runCatching { player.stop() }
            runCatching { player.release() }
        }
        mediaPlayer = null

        audioTrack?.let { track ->
            runCatching { track.pause() }
            runCatching { track.flush() }
            runCatching { track.release() }
        }
        audioTrack = null
    }

    private fun startMediaPlayer() {
        // A null descriptor becomes an exception, which start() answers by switching to the
        // AudioTrack path.
        val afd = appContext.resources.openRawResourceFd(R.raw.safereturn_panic_final)
            ?: error("Asset audio indisponible")

        // The descriptor is closed when this block exits, on success or on failure.
        afd.use { descriptor ->
            val player = MediaPlayer()
            try {
                player.setAudioAttributes(alarmAttributes())
                player.setDataSource(descriptor.fileDescriptor, descriptor.startOffset, descriptor.length)
                player.isLooping = true
                player.setVolume(1f, 1f)
                player.prepare()
                player.start()
                mediaPlayer = player
            } catch (error: Exception) {
                runCatching { player.release() }
                throw error
            }
        }
    }

    /**
     * Both playback paths use alarm usage, so they are routed and attenuated as alarms rather than
     * media.
     */
    private fun alarmAttributes(): AudioAttributes {
        return AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
    }

    private fun startAudioTrackFallback() {
        // Failures are only logged here: the caller gets no exception and the alarm stays silent.
        runCatching {
            stopPlayback()
            val audio = loadDeterrenceAudio()
            val track = AudioTrack.Builder()
                .setAudioAttributes(alarmAttributes())
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(audio.sampleRate)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build()
                )
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(audio.samples.size * BYTES_PER_SAMPLE)
                .build()

            if (track.state != AudioTrack.STATE_INITIALIZED) {
                track.release()
                error("AudioTrack non initialise")
            }
            // The count is in shorts; a partial write is treated as failure instead of playing a
            // cut clip.
            val written = track.write(audio.samples, 0, audio.samples.size)
            if (written != audio.samples.size) {
                track.release()
                error("Buffer audio incomplet")
            }
            // Loop points are in frames, which equal samples for mono; a loop count of -1 repeats
            // forever, and if it is refused the clip plays once.
            val loopResult = track.setLoopPoints(0, audio.samples.size, -1)
            if (loopResult != AudioTrack.SUCCESS) {
                Log.w(TAG, "Boucle alerte sonore non garantie: $loopResult")
            }
            track.play()
            audioTrack = track
        }.onFailure { error ->
            Log.w(TAG, "Alerte sonore indisponible: ${error.message}", error)
        }
    }

    private fun loadDeterrenceAudio(): PcmAudio {
        // Any parse error, such as a non-PCM or stereo file, falls back to the synthesized siren.
        return runCatching { readRawWav(R.raw.safereturn_panic_final) }
            .onFailure { error ->
                Log.w(TAG, "Fichier alerte sonore indisponible, fallback synthese: ${error.message}")
            }
            .getOrElse { buildFallbackSirenPcm() }
    }

    private fun readRawWav(resourceId: Int): PcmAudio {
        val bytes = appContext.resources.openRawResource(resourceId).use { input ->
            input.readBytes()
        }
        // A canonical WAV header alone is 44 bytes, so a file of that size or less cannot hold any
        // samples.
        if (bytes.size <= WAV_HEADER_MIN_BYTES) error("WAV trop court")
        if (ascii(bytes, 0) != "RIFF" || ascii(bytes, 8) != "WAVE") {
            error("Format WAV invalide")
        }

        // Chunk scanning starts after the 12-byte RIFF header; each chunk has a 4-byte id, a
        // 4-byte little-endian size, then its body.
        var offset = 12
        var channels: Short = 0
        var sampleRate = SAMPLE_RATE_HZ
        var bitsPerSample: Short = 0
        var dataOffset = -1
        var dataSize = 0

        while (offset + 8 <= bytes.size) {
            val chunkId = ascii(bytes, offset)
            val chunkSize = littleInt(bytes, offset + 4)
            val chunkStart = offset + 8
            // A chunk claiming more bytes than the file holds ends the scan instead of reading
            // past the array.
            if (chunkStart + chunkSize > bytes.size) break

            when (chunkId) {
                "fmt " -> {
                    if (chunkSize < 16) error("Chunk fmt WAV invalide")
                    val audioFormat = littleShort(bytes, chunkStart)
                    channels = littleShort(bytes, chunkStart + 2)
                    sampleRate = littleInt(bytes, chunkStart + 4)
                    // Within fmt, format is at byte 0, channels at 2, sample rate at 4, byte rate
                    // at 8, block align at 12 and bits per sample at 14.
                    bitsPerSample = littleShort(bytes, chunkStart + 14)
                    if (audioFormat != 1.toShort()) error("WAV non PCM")
                }
                "data" -> {
                    dataOffset = chunkStart
                    dataSize = chunkSize
                }
            }
            // Chunks are padded to an even size
            offset = chunkStart + chunkSize + (chunkSize and 1)
        }

        // Only mono 16-bit data matches the AudioTrack format built in startAudioTrackFallback.
        if (channels != 1.toShort() || bitsPerSample != 16.toShort() || dataOffset < 0 || dataSize <= 0) {
            error("WAV attendu: PCM mono 16 bits")
        }

        // An odd data size drops its last byte, for example 1001 bytes give 500 samples.
        val sampleBuffer = ShortArray(dataSize / BYTES_PER_SAMPLE)
        ByteBuffer.wrap(bytes, dataOffset, dataSize)
            .order(ByteOrder.LITTLE_ENDIAN)
            .asShortBuffer()
            .get(sampleBuffer)
        return PcmAudio(samples = sampleBuffer, sampleRate = sampleRate)
    }

    private fun buildFallbackSirenPcm(): PcmAudio {
        // 44,100 × 2 gives 88,200 samples, which loop as a 2-second siren.
        val sampleCount = SAMPLE_RATE_HZ * SIREN_SECONDS
        val samples = ShortArray(sampleCount)
        var phase = 0.0

        for (index in samples.indices) {
            val time = index.toDouble() / SAMPLE_RATE_HZ.toDouble()
            // Sweeps between 0 and 1 at 1.7 Hz.
            val sweep = (sin(time * PI * 2.0 * 1.7) + 1.0) / 2.0
            // The pitch therefore glides between 820 Hz and 1800 Hz.
            val frequency = 820.0 + sweep * 980.0
            // Accumulating phase instead of computing sin(time × frequency) keeps the wave
            // continuous while the frequency changes, avoiding clicks.
            phase += 2.0 * PI * frequency / SAMPLE_RATE_HZ.toDouble()
            // Amplitude alternates every 1/9 s, for example t = 0.05 s gives 0, an even number, so
            // full level, while t = 0.15 s gives 1, so 0.58.
            val pulse = if ((time * 9.0).toInt() % 2 == 0) 1.0 else 0.58
            // The 0.94 factor keeps the peak near 30,800, below the 32,767 short limit.
            val value = sin(phase) * Short.MAX_VALUE * 0.94 * pulse
            samples[index] = value.toInt().toShort()
        }

        return PcmAudio(samples = samples, sampleRate = SAMPLE_RATE_HZ)
    }

    private fun ascii(bytes: ByteArray, offset: Int): String {
        return String(bytes, offset, 4, StandardCharsets.US_ASCII)
    }

    private fun littleInt(bytes: ByteArray, offset: Int): Int {
        return ByteBuffer.wrap(bytes, offset, 4)
            .order(ByteOrder.LITTLE_ENDIAN)
            .int
    }

    private fun littleShort(bytes: ByteArray, offset: Int): Short {
        return ByteBuffer.wrap(bytes, offset, 2)
            .order(ByteOrder.LITTLE_ENDIAN)
            .short
    }

    /**
     * Mono 16-bit samples with the rate at which they play.
     */
    private data class PcmAudio(
        val samples: ShortArray,
        val sampleRate: Int,
    )

    /**
     * A null field or map value marks a setting that could not be read and is left untouched on
     * restore.
     */
    private data class AudioOutputSnapshot(
        val ringerMode: Int?,
        val interruptionFilter: Int?,
        val streamVolumes: Map<Int, Int?>,
    )

    private companion object {
        const val TAG = "SosDeterrenceAudio"
        const val SAMPLE_RATE_HZ = 44_100
        const val SIREN_SECONDS = 2
        const val BYTES_PER_SAMPLE = 2
        const val WAV_HEADER_MIN_BYTES = 44
        /**
         * 60 × 60 × 1,000 gives 3,600,000 ms, one hour.
         */
        const val AUDIO_WAKE_LOCK_TIMEOUT_MS = 60L * 60L * 1_000L
        /**
         * The same streams are saved, maximized and restored.
         */
        val VOLUME_STREAMS = listOf(
            AudioManager.STREAM_ALARM,
            AudioManager.STREAM_MUSIC,
            AudioManager.STREAM_NOTIFICATION,
        )
    }
}
