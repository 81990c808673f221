package com.example.oryx

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.lifecycle.ViewModelProvider
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.oryx.playback.PlaybackService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin

/** The host's part under Robolectric: songs in the media library, the bound service, looper idling. */
object TestHost {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    lateinit var service: PlaybackService
    private var last: ActivityScenario<MainActivity>? = null

    /** Puts a playable mono 16-bit WAV sine of [hz] into the device's music library. */
    fun addSong(title: String, artist: String = "Artista", album: String = "Album", hz: Int = 440, millis: Int = 1000): Uri {
        val values = ContentValues().apply {
            put(MediaStore.Audio.Media.TITLE, title)
            put(MediaStore.Audio.Media.ARTIST, artist)
            put(MediaStore.Audio.Media.ALBUM, album)
            put(MediaStore.Audio.Media.ALBUM_ID, album.hashCode().toLong() and 0xffffL)
            put(MediaStore.Audio.Media.DURATION, millis)
            put(MediaStore.Audio.Media.IS_MUSIC, 1)
            put(MediaStore.Audio.Media.DISPLAY_NAME, "$title.wav")
        }
        val uri = app.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)!!
        app.contentResolver.openOutputStream(uri)!!.use { it.write(wav(hz, millis)) }
        return uri
    }

    fun wav(hz: Int, millis: Int, rate: Int = 44100): ByteArray {
        val samples = rate * millis / 1000
        val data = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until samples) data.putShort((8000 * sin(2 * PI * hz * i / rate)).toInt().toShort())
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + samples * 2); put("WAVEfmt ".toByteArray())
            putInt(16); putShort(1); putShort(1); putInt(rate); putInt(rate * 2); putShort(2); putShort(16)
            put("data".toByteArray()); putInt(samples * 2)
        }
        return ByteArrayOutputStream().apply { write(header.array()); write(data.array()) }.toByteArray()
    }

    /** Grants the permissions, binds PlaybackService, starts MainActivity and waits for the controller and the library. */
    fun launch(intent: Intent? = null): ActivityScenario<MainActivity> {
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS
        )
        // AndroidViewModelFactory keeps the JVM's first Application (and its preferences): forget it.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        service = Robolectric.buildService(PlaybackService::class.java).create().get()
        val binder = service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), binder)
        val scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch<MainActivity>(intent)
        last = scenario
        var loaded = false
        idleUntil {
            scenario.onActivity { loaded = !it.audioViewModel.isLoading.value }
            loaded && service.sessions.any { it.connectedControllers.isNotEmpty() }
        }
        idle(300)
        return scenario
    }

    /** Each test ends here (@After): an open activity keeps later compositions busy, and a session id stays taken until its service ends. */
    fun end() {
        if (this::service.isInitialized) service.onDestroy()
        last?.close()
        last = null
    }

    /** Runs the main looper for [ms] of its clock in small steps, with short real pauses for ExoPlayer's own thread. */
    fun idle(ms: Long = 200) {
        for (step in 0 until ms / 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
    }

    fun idleUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle(10)
        }
    }
}
