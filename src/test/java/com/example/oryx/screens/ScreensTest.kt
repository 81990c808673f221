/*
 * Drives the real screens of `MainActivity` through Compose semantics on a tall 400 by 1000 dp
 * screen with held audio. It covers search, tapping to play, favorites, albums, playlists, the
 * tools buttons' contrast and the profile panel. `start` adds three songs (two share an album),
 * launches the app, signs out and optionally signs in, so each test begins from a known auth
 * state. Helpers idle the looper after clicks, wait until a given title is playing, read a text's
 * layout for font size and color, and read the media session's queue size.
 */
package com.example.oryx.screens

import android.media.AudioTrack
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.InspectableValue
import androidx.compose.ui.platform.isDebugInspectorInfoEnabled
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.text.TextLayoutResult
import com.example.oryx.MainActivity
import com.example.oryx.TestHost
import com.example.oryx.viewmodel.AuthState
import com.example.oryx.viewmodel.ThemeViewModel
import org.junit.Assert.*
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

/** An audio track whose playhead stays at 0: the stock one plays a song as fast as it is written. */
@Implements(AudioTrack::class)
class HeldAudioTrackShadow : ShadowAudioTrack() {
    /**
     * Keeping the playhead at 0 stops a song from ending during the test, so playing and paused
     * states stay observable.
     */
    @Implementation override fun getPlaybackHeadPosition() = 0
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp", shadows = [HeldAudioTrackShadow::class])
class ScreensTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var main: MainActivity

    @After fun end() = TestHost.end()

    private fun start(signIn: Boolean = false) {
        TestHost.addSong("Beat It", "Mike", "Thriller / Live")
        TestHost.addSong("Human Nature", "Mike", "Thriller / Live")
        TestHost.addSong("Rain", "Ana", "Solo")
        TestHost.launch().onActivity { main = it }
        // Signs out first because auth state can remain from an earlier run, then signs in with an
        // address unique to this call.
        main.authViewModel.signOut()
        if (signIn) main.authViewModel.signIn("screens${System.nanoTime()}@x.com", "pw")
        TestHost.idle()
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick().also { TestHost.idle() }
    /**
     * Finds an icon by its content description inside the row that shows the given text.
     */
    private fun desc(d: String, row: String) = compose.onNode(hasContentDescription(d) and hasAnyAncestor(hasText(row)))
    private fun playing(title: String) = TestHost.idleUntil {
        main.audioViewModel.isPlaying.value && main.audioViewModel.currentAudio.value?.title == title
    }
    private fun layout(text: String): TextLayoutResult {
        val layouts = mutableListOf<TextLayoutResult>()
        // Collects the text layout through the semantics action, which exposes the style that was
        // actually applied.
        compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        return layouts[0]
    }
    private fun fontSize(text: String) = layout(text).layoutInput.style.fontSize.value
    /** Contrast of a button's label color against the container color that its surface draws. */
    private fun contrast(label: String): Float {
        // Finds the label's container color in the "background" modifier's inspector values, which
        // are recorded only when debug inspector info is enabled.
        val container = compose.onNodeWithText(label).fetchSemanticsNode().layoutInfo.getModifierInfo()
            .map { it.modifier }.filterIsInstance<InspectableValue>().first { it.nameFallback == "background" }
            .inspectableElements.first { it.name == "color" }.value as Color
        // Adds 0.05 to each luminance, as in the WCAG contrast ratio, then divides the lighter
        // value by the darker one.
        val (dark, light) = listOf(layout(label).layoutInput.style.color, container).map { it.luminance() + 0.05f }.sorted()
        return light / dark
    }
    private fun queueSize() = TestHost.service.sessions.first().player.mediaItemCount

    @Test
    fun homeListsAndSearches() {
        start()
        listOf("Explorar", "Beat It", "Human Nature", "Rain").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNode(hasSetTextAction()).performTextInput("beat")
        TestHost.idle()
        compose.onNodeWithText("Beat It").assertExists()
        compose.onNodeWithText("Rain").assertDoesNotExist()
    }

    @Test
    fun tapPlaysAndSecondTapPauses() {
        start()
        click("Rain")
        playing("Rain")
        // Tapping a home song queues the whole library of three.
        assertEquals(3, queueSize())
        click("Rain")
        TestHost.idleUntil { !main.audioViewModel.isPlaying.value }
    }

    @Test
    fun heartHidesFavoriteFromHomeOnlyWithoutQuery() {
        start(signIn = true)
        desc("Favorite", "Rain").performClick()
        TestHost.idle()
        assertEquals(listOf("Rain"), main.audioViewModel.favoritesList.value.map { it.title })
        // A favorite disappears from home while the query is empty but shows again once a search
        // matches it, so its heart can be tapped again.
        compose.onNodeWithText("Rain").assertDoesNotExist()
        compose.onNode(hasSetTextAction()).performTextInput("rain")
        TestHost.idle()
        desc("Favorite", "Rain").performClick()
        TestHost.idle()
        assertTrue(main.audioViewModel.favoritesList.value.isEmpty())
    }

    @Test
    fun albumsOpenDetailThatPlaysAndPausesTheAlbum() {
        start()
        click("Álbumes")
        // Two songs share the album, but it appears as a single card.
        compose.onAllNodesWithText("Thriller / Live").assertCountEquals(1)
        click("Thriller / Live")
        compose.onNodeWithText("Detalle del Álbum").assertExists()
        val first = main.audioViewModel.audioList.value.first { it.album == "Thriller / Live" }.title
        click("REPRODUCIR")
        playing(first)
        // Playing from the album detail queues only that album's two songs.
        assertEquals(2, queueSize())
        click("PAUSAR")
        TestHost.idleUntil { !main.audioViewModel.isPlaying.value }
        compose.onNodeWithText("REPRODUCIR").assertExists()
        // The second title is whichever album song did not start first, because library order
        // decides the first.
        val second = if (first == "Beat It") "Human Nature" else "Beat It"
        click(second)
        playing(second)
        assertEquals(2, queueSize())
    }

    @Test
    fun playlistIsCreatedFilledPlayedEmptiedAndDeleted() {
        start(signIn = true)
        click("Playlist")
        click("Nueva Playlist")
        compose.onNode(hasSetTextAction()).performTextInput("Mix")
        click("CREAR LISTA")
        // The count label reads "0 temas guardados" for an empty list and "1 temas guardados"
        // after one song is added.
        compose.onNodeWithText("0 temas guardados").assertExists()
        click("Home")
        desc("Add to playlist", "Beat It").performClick()
        TestHost.idle()
        click("Mix")
        click("Playlist")
        compose.onNodeWithText("1 temas guardados").assertExists()
        click("Beat It")
        playing("Beat It")
        // Playing from a playlist queues only its entries, one here.
        assertEquals(1, queueSize())
        desc("Remove", "Beat It").performClick()
        TestHost.idle()
        compose.onNodeWithText("0 temas guardados").assertExists()
        compose.onNodeWithContentDescription("Eliminar Lista").performClick()
        TestHost.idle()
        click("ELIMINAR")
        compose.onNodeWithText("Mix").assertDoesNotExist()
        assertTrue(main.audioViewModel.playlists.value.isEmpty())
    }

    @Test
    fun toolsOpenTunerAndDrumMachine() {
        isDebugInspectorInfoEnabled = true // modifiers then record their colors for contrast()
        start()
        click("Herramientas")
        val contrasts = (0..5).flatMap { i ->
            main.themeViewModel.setBackground(i)
            TestHost.idle()
            listOf("Afinador", "Drum Machine").map(::contrast)
        }
        // 4.5 to 1 is the WCAG AA minimum for normal text, and the message lists all twelve
        // ratios.
        assertTrue("$contrasts", contrasts.all { it >= 4.5f })
        click("Afinador")
        assertTrue(main.themeViewModel.isTunerOpen.value)
        main.themeViewModel.setTunerOpen(false)
        click("Drum Machine")
        assertTrue(main.themeViewModel.isDrumMachineOpen.value)
        compose.onNodeWithText("Drum Machine Pro").assertExists()
    }

    @Test
    fun profilePanelChoicesChangeTheAppAndAreKept() {
        start(signIn = true)
        // The title is 34 sp at the default size and becomes 34 × 1.2 at "Grande".
        assertEquals(34f, fontSize("Explorar"), 0.01f)
        // Opens the profile through the initial of the "screens…" address.
        click("S")
        click("EN")
        click("Grande")
        compose.onNodeWithTag("background_3").performClick()
        click("Close")
        assertEquals(34f * 1.2f, fontSize("Explore"), 0.01f)
        assertEquals(3, main.themeViewModel.selectedBackgroundIndex.value)
        // A new `ThemeViewModel` reads back the language, font size and background chosen above,
        // so the choices are stored.
        val fresh = ThemeViewModel(TestHost.app)
        assertEquals(listOf("en", "Grande", "3"), listOf(fresh.language.value, fresh.fontSizeLabel.value, "${fresh.selectedBackgroundIndex.value}"))
        main.themeViewModel.setProfileOpen(true)
        TestHost.idle()
        click("Log Out")
        // Logging out also closes the profile panel.
        assertFalse(main.themeViewModel.isProfileOpen.value)
        assertEquals(AuthState.Unauthenticated, main.authViewModel.authState.value)
    }
}
