/*
 * Plays the user's chosen alert tone on the alarm audio stream, with optional looping, vibration
 * and a timed stop, and switches to a default tone when that tone fails. Both public entry points
 * go through playSelectedTone, which first calls stop(), so only one player, vibrator and volume
 * boost exist at a time. The object keeps the current MediaPlayer, vibrator and saved alarm volume
 * in shared fields. stop() tears all of them down and restores the volume, whether it is called
 * directly, by a new tone or by the auto-stop timer.
 */
package com.lorleren.app.alerts

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import com.lorleren.app.settings.AlertToneStorage

object AlertSoundPlayer {
    /**
     * Carries only the auto-stop timers, so stop() can drop all pending ones with a single call.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private var mediaPlayer: MediaPlayer? = null
    private var activeVibrator: Vibrator? = null
    private var boostedAudioManager: AudioManager? = null
    /**
     * Alarm volume from before the boost; null when there is nothing to restore.
     */
    private var previousAlarmVolume: Int? = null
    private var volumeBoostActive: Boolean = false

    /**
     * Looping tone with vibration, cut off after 20 seconds unless stop() comes first.
     */
    fun playLoudAlert(context: Context) {
        playSelectedTone(
            context = context,
            loop = true,
            vibrate = true,
            autoStopMs = 20_000L,
            boostVolume = true
        )
    }

    /**
     * Plays the tone once with no vibration, and cuts it off after 4 seconds if it runs longer.
     */
    fun playTestAlertTone(context: Context) {
        playSelectedTone(
            context = context,
            loop = false,
            vibrate = false,
            autoStopMs = 4_000L,
            boostVolume = true
        )
    }

    fun stop() {
        // Clears a pending auto-stop from an earlier tone, so that the old timer cannot end a tone
        // started after it.
        mainHandler.removeCallbacksAndMessages(null)

        runCatching { mediaPlayer?.stop() }
        runCatching { mediaPlayer?.release() }
        mediaPlayer = null

        runCatching { activeVibrator?.cancel() }
        activeVibrator = null

        restoreAlertVolume()
    }

    private fun playSelectedTone(
        context: Context,
        loop: Boolean,
        vibrate: Boolean,
        autoStopMs: Long?,
        boostVolume: Boolean
    ) {
        // Restores the volume before the next boost reads it. With the alarm stream at 3 of 7, the
        // first boost saves 3 and sets 7. Without this restore, a second boost would save 7, and
        // the user's 3 would never come back.
        stop()

        val appContext = context.applicationContext

        if (boostVolume) {
            boostAlertVolume(appContext)
        }

        val selectedUri = AlertToneStorage.getSelectedAlertToneUri(appContext)

        val started = startMediaPlayer(
            context = appContext,
            uri = selectedUri,
            loop = loop,
            autoStopMs = autoStopMs
        ) {
            // Runs when setup throws or when the player later reports an error, and plays a
            // default tone with the same loop and auto-stop settings.
            playFallbackAlarm(appContext, loop, autoStopMs)
        }

        // started is true once preparation is queued, before any sound is known to play.
        if (started && vibrate) {
            vibrateAlert(appContext)
        }
    }

    private fun startMediaPlayer(
        context: Context,
        uri: Uri,
        loop: Boolean,
        autoStopMs: Long?,
        onError: () -> Unit
    ): Boolean {
        return try {
            val player = MediaPlayer()
            // Held from creation, so a failure during setup releases this player in the catch.
            mediaPlayer = player

            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )

            player.setDataSource(context.applicationContext, uri)
            player.isLooping = loop
            player.setVolume(1.0f, 1.0f)

            player.setOnPreparedListener {
                player.setVolume(1.0f, 1.0f)
                player.start()

                // Auto-stop ends the tone as stop() does: player released, vibration cancelled and
                // volume restored. It acts on the current player, never on one an error released.
                if (autoStopMs != null && autoStopMs > 0L) {
                    mainHandler.postDelayed({
                        stop()
                    }, autoStopMs)
                }
            }

            player.setOnErrorListener { _, _, _ ->
                runCatching { player.release() }
                // Clears the field only if no newer player has replaced this one.
                if (mediaPlayer === player) {
                    mediaPlayer = null
                }
                onError()
                // Marks the error as handled, so the player does not go on to report completion.
                true
            }

            player.prepareAsync()
            true
        } catch (_: Exception) {
            runCatching { mediaPlayer?.release() }
            mediaPlayer = null
            onError()
            // True when the fallback started by onError() was queued.
            mediaPlayer != null
        }
    }

    private fun playFallbackAlarm(
        context: Context,
        loop: Boolean,
        autoStopMs: Long?
    ) {
        // Tries the system alarm tone, then the notification tone, then the app's own default
        // tone.
        val fallback =
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                ?: AlertToneStorage.getDefaultLorleRenToneUri(context)

        startMediaPlayer(
            context = context,
            uri = fallback,
            loop = loop,
            autoStopMs = autoStopMs
        ) {
            // No further fallback.
        }
    }

    private fun boostAlertVolume(context: Context) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            ?: return

        runCatching {
            // With max 7 and current 4, the stream is raised to 7 and 4 is saved. At 7 of 7
            // nothing changes, but 7 is still saved and restored.
            val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)
            val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM)

            boostedAudioManager = audioManager
            previousAlarmVolume = currentVolume
            volumeBoostActive = true

            if (maxVolume > 0 && currentVolume < maxVolume) {
                audioManager.setStreamVolume(
                    AudioManager.STREAM_ALARM,
                    maxVolume,
                    0
                )
            }
        }
    }

    private fun restoreAlertVolume() {
        val audioManager = boostedAudioManager
        val previousVolume = previousAlarmVolume

        if (volumeBoostActive && audioManager != null && previousVolume != null) {
            runCatching {
                audioManager.setStreamVolume(
                    AudioManager.STREAM_ALARM,
                    previousVolume,
                    0
                )
            }
        }

        // These are cleared even when no restore ran, so a repeated stop() cannot restore a second
        // time.
        boostedAudioManager = null
        previousAlarmVolume = null
        volumeBoostActive = false
    }

    private fun vibrateAlert(context: Context) {
        // Off and on durations in milliseconds, starting with a 0 ms delay. Repeat index 0 loops
        // the whole pattern until stop() cancels it.
        val pattern = longArrayOf(0, 650, 180, 650, 180, 900, 450)

        val vibrator: Vibrator? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val manager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                manager?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }

        if (vibrator == null) {
            return
        }

        // Kept so that stop() can cancel the repeating waveform.
        activeVibrator = vibrator

        vibrator.vibrate(
            VibrationEffect.createWaveform(pattern, 0)
        )
    }
}
