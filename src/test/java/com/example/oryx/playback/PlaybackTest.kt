/*
 * Checks playback against the media session's real player under Robolectric: loading the library
 * from MediaStore, transport controls, speed and pitch, the equalizer, visualizer bars, view
 * intents, BPM parsing, repeat cycling and per-entry playlist configs. Each test adds three
 * 20-second songs through `start`, launches `MainActivity` and drives its `AudioViewModel`. It
 * then waits with `idleUntil` until the player of the service's first session reflects the change.
 * Because a playing track can end within a few looper steps, tests that need a track to stay
 * current call `loopOne` first.
 */
package com.example.oryx.playback

import android.content.ContentValues
import android.content.Intent
import android.media.audiofx.Equalizer
import android.media.audiofx.Visualizer
import android.net.Uri
import android.provider.MediaStore
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import com.example.oryx.MainActivity
import com.example.oryx.TestHost
import com.example.oryx.TestHost.idle
import com.example.oryx.TestHost.idleUntil
import com.example.oryx.viewmodel.AudioViewModel
import com.example.oryx.viewmodel.Playlist
import com.example.oryx.viewmodel.SongConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowVisualizer
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Capture range and rate that the stock shadow leaves out, so the view model's visualizer is made. */
@Implements(Visualizer::class)
class RangedVisualizerShadow : ShadowVisualizer() {
    companion object {
        /**
         * Reports a capture size range of 128 to 1024 and a maximum capture rate, so the view
         * model can configure and create its `Visualizer`.
         */
        @JvmStatic @Implementation fun getCaptureSizeRange() = intArrayOf(128, 1024)
        @JvmStatic @Implementation fun getMaxCaptureRate() = 20000
    }
}

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    @After fun end() = TestHost.end()
    /**
     * Reads the player from the service's first session on each access, so it always reflects the
     * current connection.
     */
    private val player: Player get() = TestHost.service.sessions.first().player

    /** Adds three songs of two albums, launches the app and returns its view model. */
    private fun start(intent: Intent? = null): AudioViewModel {
        TestHost.addSong("Alpha 128 bpm", "Ana", "Uno", millis = 20000)
        TestHost.addSong("Beta", "Bruno", "Uno", millis = 20000)
        TestHost.addSong("Gamma", "Carla", "Dos", millis = 20000)
        var vm: AudioViewModel? = null
        TestHost.launch(intent).onActivity { vm = it.audioViewModel }
        return vm!!
    }

    private fun AudioViewModel.song(title: String) = audioList.value.first { it.title == title }

    /** A playing track runs through in a few looper steps under Robolectric: repeat ONE keeps it current. */
    private fun AudioViewModel.loopOne() {
        // Repeat cycles from OFF to ALL to ONE, so two toggles reach ONE.
        repeat(2) { toggleRepeatMode() }
        idleUntil { player.repeatMode == Player.REPEAT_MODE_ONE }
    }

    @Test
    fun libraryLoadsFromMediaStore() {
        val uri = TestHost.addSong("Solo", "Sara", "Tres")
        val vm = start()
        // "Solo" was inserted before the three songs of `start`, and the list follows insertion
        // order.
        assertEquals(listOf("Solo", "Alpha 128 bpm", "Beta", "Gamma"), vm.audioList.value.map { it.title })
        val solo = vm.song("Solo")
        assertEquals(uri, solo.uri)
        assertEquals("Sara" to "Tres", solo.artist to solo.album)
        // `addSong` without `millis` yields a duration of 1000 ms here.
        assertEquals(1000L, solo.duration)
        assertTrue(solo.path.isNotEmpty())
        // The artwork uri is built from the album name's hash masked to its low 16 bits.
        assertEquals(Uri.parse("content://media/external/audio/albumart/${"Tres".hashCode().toLong() and 0xffffL}"), solo.artworkUri)
    }

    @Test
    fun playPauseNextPreviousSeekShuffle() {
        val vm = start()
        vm.loopOne()
        vm.playAudio(vm.song("Beta"))
        idleUntil { player.isPlaying && vm.isPlaying.value }
        // Playing a single song queues the whole library, so all three songs are in the player.
        assertEquals(3, player.mediaItemCount)
        assertEquals(vm.song("Beta").uri, player.currentMediaItem!!.localConfiguration!!.uri)
        vm.togglePlayPause()
        idleUntil { !player.playWhenReady }
        assertFalse(vm.isPlaying.value)
        vm.seekTo(5000)
        idleUntil { player.currentPosition == 5000L }
        // Lets more than a second pass so the view model's position catches up with the seek while
        // paused.
        idle(1100)
        assertEquals(5000L, vm.currentPosition.value)

        vm.playNext()
        // Beta sits at index 1, so next moves to Gamma at index 2 and previous returns to Beta.
        idleUntil { player.currentMediaItemIndex == 2 }
        assertEquals("Gamma", vm.currentAudio.value?.title)
        vm.playPrevious()
        idleUntil { player.currentMediaItemIndex == 1 }
        assertEquals("Beta", vm.currentAudio.value?.title)
        vm.togglePlayPause()
        idleUntil { vm.isPlaying.value }

        vm.toggleShuffleMode()
        idleUntil { player.shuffleModeEnabled }
        assertTrue(vm.isShuffleEnabled.value)

        // An album's songs become the queue.
        val album = vm.audioList.value.filter { it.album == "Uno" }
        // Album "Uno" holds Alpha and Beta, so Beta starts and the queue shrinks to those two
        // songs.
        vm.playAudio(album[1], album)
        idleUntil { player.mediaItemCount == 2 }
        assertEquals(album[1].uri, player.currentMediaItem!!.localConfiguration!!.uri)
    }

    @Test
    fun speedAndPitchReachThePlayerIndependently() {
        val vm = start()
        vm.setPlaybackSpeed(1.5f)
        // Speed changes leave pitch at 1, and the pitch change below keeps speed at 1.5.
        idleUntil { player.playbackParameters.speed == 1.5f }
        assertEquals(1f, player.playbackParameters.pitch)
        vm.setPlaybackPitch(0.8f)
        idleUntil { player.playbackParameters.pitch == 0.8f }
        assertEquals(1.5f, player.playbackParameters.speed)
        // Base BPM from the title.
        vm.playAudio(vm.song("Alpha 128 bpm"))
        // A play takes its base BPM from the number before "bpm" in the title.
        assertEquals(128, vm.baseBpm.value)
    }

    @Test
    fun equalizerFollowsToggleBandAndPreset() {
        val vm = start()
        // Takes the service's private `equalizer` field so the band levels can be read directly.
        val eq = ReflectionHelpers.getField<Equalizer>(TestHost.service, "equalizer")
        // Gives the equalizer a level range of −1500 to 1500, which the clamping check below
        // relies on.
        ReflectionHelpers.callInstanceMethod<Int>(
            eq, "setParameter",
            ClassParameter.from(IntArray::class.java, intArrayOf(Equalizer.PARAM_LEVEL_RANGE)),
            ClassParameter.from(ShortArray::class.java, shortArrayOf(-1500, 1500))
        )
        fun levels() = (0 until 5).map { eq.getBandLevel(it.toShort()).toInt() }

        vm.toggleEq(true)
        idle()
        assertTrue(eq.enabled)
        vm.updateEqBand(2, 6f)
        idle()
        // A band value in dB becomes a level of 100 times that: 6 gives 600.
        assertEquals(listOf(0, 0, 600, 0, 0), levels())
        vm.applyPreset("Rock")
        idle()
        // The Rock preset 5, 3, −1, 3, 5 gives 500, 300, −100, 300, 500.
        assertEquals(listOf(500, 300, -100, 300, 500), levels())
        // Levels stay within the equalizer's range.
        vm.updateEqBand(0, 20f)
        idle()
        // 20 dB would give 2000, which is clamped to the range top of 1500.
        assertEquals(1500, levels()[0])
        // Off keeps the levels.
        vm.toggleEq(false)
        idle()
        assertFalse(eq.enabled)
        assertEquals(listOf(1500, 300, -100, 300, 500), levels())
    }

    @Test
    @Config(shadows = [RangedVisualizerShadow::class])
    fun visualizerBarsFromFft() {
        val vm = start()
        vm.loopOne()
        vm.playAudio(vm.song("Beta"))
        idleUntil { vm.isPlaying.value }
        // The view model's `visualizer` is non-null only because the ranged shadow lets it be
        // created.
        val shadow = Shadow.extract<ShadowVisualizer>(vm.visualizer!!)
        shadow.setSource(object : ShadowVisualizer.VisualizerSource {
            override fun getFft(fft: ByteArray): Int {
                // Only bytes 2 and 3 are set, and their magnitude is 50 (the hypotenuse of 30 and
                // 40). The expected first bar of 0.78125 equals 50 / 64.
                fft[2] = 30; fft[3] = 40
                return Visualizer.SUCCESS
            }
        })
        shadow.triggerDataCapture()
        // The capture is folded into 20 bars, and the second bar reads 0 because its bytes are all
        // zero.
        assertEquals(20, vm.visualizerData.value.size)
        assertEquals(0.78125f, vm.visualizerData.value[0], 1e-6f)
        assertEquals(0f, vm.visualizerData.value[1])
    }

    @Test
    fun viewIntentBeforeConnectionPlaysWithDisplayName() {
        // A file outside the music library, opened from another app.
        val values = ContentValues().apply {
            // `IS_MUSIC` 0 keeps the file out of the music library.
            put(MediaStore.Audio.Media.DISPLAY_NAME, "nota de voz.wav")
            put(MediaStore.Audio.Media.IS_MUSIC, 0)
        }
        val app = TestHost.app
        val uri = app.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)!!
        // Writes a short WAV body so the player has real audio to prepare.
        app.contentResolver.openOutputStream(uri)!!.use { it.write(TestHost.wav(440, 3000)) }
        // The intent reaches the activity at launch, before the view model is connected to the
        // session.
        val vm = start(Intent(Intent.ACTION_VIEW, uri, app, MainActivity::class.java))
        idleUntil { player.playWhenReady && player.playbackState != Player.STATE_IDLE }
        // The opened file is not added to the library, plays as a queue of one, and takes its
        // title from the display name.
        assertTrue(vm.audioList.value.none { it.uri == uri })
        assertEquals(1, player.mediaItemCount)
        assertEquals(uri, player.currentMediaItem!!.localConfiguration!!.uri)
        assertEquals("nota de voz.wav", vm.currentAudio.value?.title)

        // A library uri, once connected, plays at once with its own metadata.
        vm.playFromExternalUri(vm.song("Gamma").uri)
        // Once connected, a library uri plays at once, and `currentAudio` becomes that library
        // song itself.
        idleUntil { player.currentMediaItem!!.localConfiguration!!.uri == vm.song("Gamma").uri }
        assertEquals(vm.song("Gamma"), vm.currentAudio.value)
    }

    // --- REGLAS ---

    @Test
    fun bpmExtractionBranches() {
        val vm = start()
        // The number may stick to "BPM", and a year after it does not count.
        assertEquals(128, vm.extractBpm("Groove 128 bpm"))
        assertEquals(90, vm.extractBpm("Track 90BPM 2020"))
        // An oversized number gives the default of 120.
        assertEquals(120, vm.extractBpm("Loop 99999999999 bpm"))
        // With no "bpm" word, the trailing number 95 is taken. Without one, as in "Live 2019 vol
        // 3", the result falls back to 120.
        assertEquals(95, vm.extractBpm("Mix 2019 vol 3 - 95"))
        assertEquals(120, vm.extractBpm("Live 2019 vol 3"))
        assertEquals(120, vm.extractBpm("Sin numero"))
    }

    @Test
    fun repeatCyclesOffAllOneOff() {
        val vm = start()
        val seen = (1..3).map {
            vm.toggleRepeatMode()
            idle()
            assertEquals(player.repeatMode, vm.repeatMode.value)
            player.repeatMode
        }
        // Three toggles from the initial OFF visit ALL, ONE and OFF, and the view model's state
        // matches the player after each step.
        assertEquals(listOf(Player.REPEAT_MODE_ALL, Player.REPEAT_MODE_ONE, Player.REPEAT_MODE_OFF), seen)
    }

    @Test
    fun playlistConfigByEntryIdThenSongId() {
        val vm = start()
        vm.loopOne()
        val (alpha, beta) = vm.song("Alpha 128 bpm") to vm.song("Beta")
        // Sets the playlists directly so entry ids and configs can be chosen. Entry "e1" and the
        // song id key both point at Alpha.
        vm._playlists.value = listOf(
            Playlist(
                "p1", "Mia", listOf("e1", "${beta.id}_7"),
                mapOf(
                    "e1" to SongConfig(alpha.id, 1.25f, 0.9f, "Mi Alpha", 100),
                    "${alpha.id}" to SongConfig(alpha.id, 2f, 2f, "Vieja", 60),
                    "${beta.id}_7" to SongConfig(beta.id, 0.8f, 1.1f, null, null)
                )
            ),
            Playlist("p2", "Antigua", listOf("${alpha.id}"), mapOf("${alpha.id}" to SongConfig(alpha.id, 2f, 1.5f, "Vieja", 60)))
        )
        // The entry's own config wins over one under the song id.
        vm.playAudio(alpha, playlistId = "p1", entryId = "e1")
        assertEquals("Mi Alpha" to 100, vm.currentAudio.value?.title to vm.baseBpm.value)
        idleUntil { player.playbackParameters == PlaybackParameters(1.25f, 0.9f) }
        // The queue follows p1's two entries.
        assertEquals(2, player.mediaItemCount)
        // The next entry brings its config; with no saved BPM it comes from the title.
        vm.playNext()
        idleUntil { vm.currentAudio.value?.title == "Beta" }
        // Beta's config has no saved BPM and its title has no number, so the base is the default
        // 120.
        assertEquals(120, vm.baseBpm.value)
        idleUntil { player.playbackParameters == PlaybackParameters(0.8f, 1.1f) }
        // Without an entry id, the config under the song id applies.
        vm.playAudio(alpha, playlistId = "p2")
        assertEquals("Vieja" to 60, vm.currentAudio.value?.title to vm.baseBpm.value)
        idleUntil { player.playbackParameters == PlaybackParameters(2f, 1.5f) }
    }
}
