/*
 * Runs playback as a Media3 session service: onCreate builds an ExoPlayer for music with audio
 * focus handling and wraps it in a MediaSession, which onGetSession hands to every controller. On
 * connect, the session callback adds two custom commands. UPDATE_EQ feeds band levels into an
 * Equalizer that is created lazily on the player's audio session, and GET_AUDIO_SESSION_ID reports
 * that session id. onDestroy releases equalizer, session and player, in that order.
 */
package com.example.oryx.playback

import android.media.audiofx.Equalizer
import android.os.Bundle
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/**
 * Servicio de reproducción: un ExoPlayer dentro de una MediaSession, con los comandos propios
 * UPDATE_EQ (ecualizador de 5 bandas) y GET_AUDIO_SESSION_ID (para el visualizador).
 */
class PlaybackService : MediaSessionService() {

    private var player: ExoPlayer? = null
    private var mediaSession: MediaSession? = null
    private var equalizer: Equalizer? = null

    override fun onCreate() {
        super.onCreate()
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .build()
        val exoPlayer = ExoPlayer.Builder(this)
            .setAudioAttributes(audioAttributes, /* handleAudioFocus = */ true)
            .build()
        player = exoPlayer
        mediaSession = MediaSession.Builder(this, exoPlayer)
            .setCallback(SessionCallback())
            .build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    // --- COMANDOS PERSONALIZADOS ---
    private inner class SessionCallback : MediaSession.Callback {
        override fun onConnect(
            session: MediaSession,
            controller: MediaSession.ControllerInfo
        ): MediaSession.ConnectionResult {
            // A controller can only send custom commands that are in its available set, so the
            // defaults are kept and the two extra actions are added.
            val sessionCommands = MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon()
                .add(SessionCommand(UPDATE_EQ, Bundle.EMPTY))
                .add(SessionCommand(GET_AUDIO_SESSION_ID, Bundle.EMPTY))
                .build()
            return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailableSessionCommands(sessionCommands)
                .build()
        }

        override fun onCustomCommand(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle
        ): ListenableFuture<SessionResult> {
            when (customCommand.customAction) {
                UPDATE_EQ -> {
                    // A missing eq_bands array leaves the band levels as they were, and a missing
                    // eq_enabled reads as false, which turns the equalizer off.
                    applyEq(args.getFloatArray("eq_bands"), args.getBoolean("eq_enabled"))
                    return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
                }
                GET_AUDIO_SESSION_ID -> {
                    // 0 is returned when no player exists.
                    val extras = Bundle().apply { putInt("audio_session_id", player?.audioSessionId ?: 0) }
                    return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS, extras))
                }
            }
            // Unknown actions go to the default handler.
            return super.onCustomCommand(session, controller, customCommand, args)
        }
    }

    // --- ECUALIZADOR SOBRE LA SESIÓN DE AUDIO DEL REPRODUCTOR ---
    private fun applyEq(bands: FloatArray?, enabled: Boolean) {
        // Without a player there is no audio session to attach to, so the call does nothing.
        val sessionId = player?.audioSessionId ?: return
        val eq = equalizer ?: Equalizer(0, sessionId).also { equalizer = it }
        val (minLevel, maxLevel) = eq.bandLevelRange.let { it[0] to it[1] }
        // Each band comes in dB and is set in millibels, kept within the device's range. The
        // levels are set even while disabled, so turning the EQ back on restores them.
        bands?.forEachIndexed { i, db ->
            if (i < eq.numberOfBands) {
                // Example: 3.5 dB becomes 350 millibels; if the device range were -1500..1500, a
                // 20 dB band would be cut to 1500. Entries past numberOfBands are skipped.
                eq.setBandLevel(i.toShort(), (db * 100).toInt().coerceIn(minLevel.toInt(), maxLevel.toInt()).toShort())
            }
        }
        eq.enabled = enabled
    }

    /**
     * The equalizer goes first, while the player's audio session it is attached to still exists;
     * each field is nulled after release.
     */
    override fun onDestroy() {
        equalizer?.release()
        equalizer = null
        mediaSession?.release()
        mediaSession = null
        player?.release()
        player = null
        super.onDestroy()
    }

    companion object {
        const val UPDATE_EQ = "UPDATE_EQ"
        const val GET_AUDIO_SESSION_ID = "GET_AUDIO_SESSION_ID"
    }
}
