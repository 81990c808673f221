/*
 * Drives the app under Robolectric with a fake signed-out or signed-in Firebase user and checks
 * how the view models sync the library with that user's Firestore document. `start` adds songs,
 * launches `MainActivity`, optionally signs in through `authViewModel`, and then waits out the
 * library reload. The tests then act through the view models or the Compose UI and read the
 * results back in two places: `doc()` reads the stored document, and a second `AudioViewModel`
 * built by `freshViewModel` shows what a later load or a live listener sees. Each test runs after
 * `TestHost.end()` has torn down the previous one, and each signs out first so no earlier user
 * carries over.
 */
package com.example.oryx.cloud

import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.example.oryx.MainActivity
import com.example.oryx.TestHost
import com.example.oryx.repository.AudioRepository
import com.example.oryx.viewmodel.AudioViewModel
import com.example.oryx.viewmodel.AudioViewModelFactory
import com.example.oryx.viewmodel.UpdateAlbumArtworkTask
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudSyncTest {
    @After fun end() = TestHost.end()
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Returns a different address on each call because of the nanosecond suffix, so every sign-in
     * in a run uses a user of its own.
     */
    private fun email() = "u${System.nanoTime()}@oryx.test"

    /** Starts the app signed out, then signs in through AuthViewModel when [signIn]. */
    private fun start(signIn: Boolean, vararg songs: Pair<String, String>): MainActivity {
        // Signing out before the launch means a signed-in test always starts from a user with no
        // stored data.
        Firebase.auth.signOut()
        songs.forEach { TestHost.addSong(it.first, album = it.second) }
        lateinit var a: MainActivity
        TestHost.launch().onActivity { a = it }
        // Signs in after the activity exists because the call goes through the activity's own
        // `authViewModel`, which then starts the library reload that `settle` waits for.
        if (signIn) a.authViewModel.signIn(email(), "secret")
        settle(a.audioViewModel)
        return a
    }

    /** Waits for the library reload that a sign-in starts (or [vm]'s own load). */
    private fun settle(vm: AudioViewModel) {
        // Idles once so the reload can flip `isLoading` on, waits until it is off again, and idles
        // once more so work posted at the end of the load also runs.
        TestHost.idle()
        TestHost.idleUntil { !vm.isLoading.value }
        TestHost.idle()
    }

    /**
     * Reads the signed-in user's document in the `users` collection keyed by uid. The `!!` makes
     * the call fail when nobody is signed in.
     */
    private fun doc() = Firebase.firestore.collection("users").document(Firebase.auth.currentUser!!.uid).get().result
    /**
     * Throws if no song has that exact title, so a missing song fails the test at the lookup.
     */
    private fun AudioViewModel.song(title: String) = audioList.value.first { it.title == title }
    /**
     * Builds a second view model on the same activity and loads it from scratch, which shows what
     * the cloud data restores into a new session.
     */
    private fun freshViewModel(a: MainActivity) = AudioViewModel(AudioRepository(a)).apply {
        loadAudioData()
        settle(this)
    }

    @Test
    fun signedOutAsksForLoginAndChangesNothing() {
        val vm = start(false, "Uno" to "A").audioViewModel
        vm.toggleFavorite(vm.song("Uno"))
        // A change attempted while signed out raises the login alert instead of touching
        // favorites.
        compose.onNodeWithText("Inicio de Sesión Requerido").assertExists()
        vm.dismissAuthAlert()
        vm.addSongToPlaylist("x", vm.song("Uno").id)
        assertTrue(vm.showAuthAlert.value)
        vm.dismissAuthAlert()
        vm.createPlaylist("Mix")
        // None of the three signed-out actions (favorite, add to playlist, create playlist) left
        // any trace.
        assertTrue(vm.playlists.value.isEmpty() && vm.favoritesList.value.isEmpty() && !vm.song("Uno").isFavorite)
        compose.onNodeWithContentDescription("User").performClick()
        compose.onNodeWithText("Password").assertExists()
    }

    @Test
    fun signInOnAuthScreenShowsProfileAndRestoresCloudData() {
        val a = start(false, "Uno" to "A", "Dos" to "B")
        compose.onNodeWithContentDescription("User").performClick()
        compose.onNodeWithText("Email").performTextInput("zoe${System.nanoTime()}@oryx.test")
        val login = compose.onNode(hasText("Iniciar Sesión") and hasClickAction())
        login.performScrollTo().performClick()
        // The first click has only an email filled in, so the empty-field error must appear before
        // the password is typed.
        compose.onNodeWithText("E-mail and password must not be empty").assertExists()
        compose.onNodeWithText("Password").performTextInput("secret")
        login.performScrollTo().performClick()
        settle(a.audioViewModel)
        // The profile shows the first letter of the email in upper case: "zoe…" gives "Z".
        compose.onNodeWithText("Z").assertExists()
        compose.onNodeWithText("Password").assertDoesNotExist()

        val vm = a.audioViewModel
        vm.toggleFavorite(vm.song("Uno"))
        vm.applyPreset("Rock")
        vm.updateAlbumArtwork("B", Uri.parse("content://art/b"))
        vm.createPlaylist("Mix")
        vm.addSongToPlaylist(vm.playlists.value.single().id, vm.song("Dos").id, speed = 1.5f, bpm = 90)
        TestHost.idle()
        // Everything set in this session must come back through a fresh load. The Rock preset
        // restores as the band list 5, 3, −1, 3, 5, and the artwork set for album B reaches song
        // "Dos" of that album.
        val fresh = freshViewModel(a)
        assertEquals(listOf("Uno"), fresh.favoritesList.value.map { it.title })
        assertEquals(listOf(5f, 3f, -1f, 3f, 5f), fresh.eqBands.value)
        assertEquals("Rock", fresh.currentPreset.value)
        assertEquals(Uri.parse("content://art/b"), fresh.song("Dos").artworkUri)
        assertEquals(vm.playlists.value, fresh.playlists.value)
    }

    @Test
    fun signedInChangesLandInUserDocument() {
        val vm = start(true, "Uno" to "A", "Dos" to "A", "Tres" to "B").audioViewModel
        vm.toggleFavorite(vm.song("Uno"))
        vm.toggleFavorite(vm.song("Dos"))
        TestHost.idle()
        // Favorites are stored as a list of song ids, so the check compares them as sets.
        assertEquals(setOf(vm.song("Uno").id, vm.song("Dos").id), (doc().get("favorites") as List<*>).toSet())
        // Favorites leave the home list, which keeps only "Tres".
        assertEquals(listOf("Tres"), vm.homeAudioList.value.map { it.title })

        vm.createPlaylist("Mix")
        val pid = vm.playlists.value.single().id
        vm.addSongToPlaylist(pid, vm.song("Tres").id, speed = 1.5f)
        Thread.sleep(2) // each entry's key carries its time in ms
        vm.addSongToPlaylist(pid, vm.song("Tres").id, pitch = 0.8f)
        TestHost.idle()
        val configs = vm.playlists.value.single().songConfigs
        // The same song added twice becomes two entries, each with its own config. The value not
        // passed in each call stays at 1, so the pairs are (1.5, 1) and (1, 0.8).
        assertEquals(setOf(1.5f to 1f, 1f to 0.8f), configs.values.map { it.speed to it.pitch }.toSet())
        fun stored() = doc().get("playlists") as List<*>
        assertEquals(vm.playlists.value.single().songIds, (stored().single() as Map<*, *>)["songIds"])
        // Removes by entry key rather than song id, which empties the stored `songIds` list.
        configs.keys.forEach { vm.removeSongFromPlaylist(pid, it) }
        assertEquals(emptyList<Any>(), (stored().single() as Map<*, *>)["songIds"])
        vm.deletePlaylist(pid)
        assertTrue(stored().isEmpty())

        vm.applyPreset("Jazz")
        vm.toggleEq(true)
        assertEquals(vm.eqBands.value, (doc().get("equalizer") as List<*>).map { (it as Number).toFloat() })
        assertEquals(true, doc().getBoolean("isEqEnabled"))
        assertEquals("Jazz", doc().getString("currentPreset"))

        vm.updateAlbumArtwork("A", Uri.parse("content://art/a"))
        // Runs the artwork task directly against the signed-in user, outside the view model, so
        // only the document listener can carry album B's artwork to "Tres".
        runBlocking { UpdateAlbumArtworkTask(Firebase.auth.currentUser!!, "B", Uri.parse("content://art/b"))() }
        TestHost.idle()
        // The second write keeps album A's entry, so artwork updates merge into the map instead of
        // replacing it.
        assertEquals(mapOf("A" to "content://art/a", "B" to "content://art/b"), doc().get("albumArtworks"))
        assertEquals(Uri.parse("content://art/b"), vm.song("Tres").artworkUri)

        vm.playAudio(vm.song("Uno"))
        vm.editAudioMetadata(vm.song("Uno").id, "Nuevo", "Yo", "C")
        // Editing the song that is playing also updates `currentAudio`, and the new album shows on
        // the renamed song.
        assertEquals("Nuevo", vm.currentAudio.value?.title)
        assertEquals("C", vm.song("Nuevo").album)
    }

    @Test
    fun themeSettingsSyncOnlyIntoAnExistingDocument() {
        val a = start(true)
        a.themeViewModel.setLanguage("en")
        TestHost.idle()
        assertEquals("en", a.themeViewModel.language.value)
        // Changing the language alone must not create the user document, although the value still
        // changes locally.
        assertFalse(doc().exists())
        // The preset write creates the document, so the later font size write lands together with
        // the language already chosen.
        a.audioViewModel.applyPreset("Pop")
        a.themeViewModel.setFontSize("Grande")
        TestHost.idle()
        val settings = doc().get("settings") as Map<*, *>
        assertEquals("Grande" to "en", settings["fontSizeLabel"] to settings["language"])
        assertEquals("Pop", doc().getString("currentPreset"))
    }

    @Test
    fun signOutClearsFavoritesAndPlaylists() {
        val vm = start(true, "Uno" to "A").audioViewModel
        vm.toggleFavorite(vm.song("Uno"))
        vm.createPlaylist("Mix")
        TestHost.idle()
        // Opens the profile through the avatar initial, which is "U" for addresses from `email()`.
        compose.onNodeWithText("U").performClick()
        compose.onNodeWithText("Cerrar Sesión").performScrollTo().performClick()
        TestHost.idle()
        // After signing out, the local favorites and playlists are gone and the login icon is
        // back.
        assertTrue(vm.playlists.value.isEmpty() && vm.favoritesList.value.isEmpty() && !vm.song("Uno").isFavorite)
        compose.onNodeWithContentDescription("User").assertExists()
    }

    @Test
    fun mergeKeepsNestedFieldsListsAreReplacedAndListenersRefresh() {
        val a = start(true, "Uno" to "A", "Dos" to "B")
        val vm = a.audioViewModel
        // A loaded second view model that stays alive, so its copy shows what the document
        // listener delivers.
        val other = freshViewModel(a)
        // A cleared view model stops listening to the document
        val store = ViewModelStore()
        // Built through a `ViewModelStore` so that `store.clear()` below can clear it the way a
        // real owner would.
        val cleared = ViewModelProvider(store, AudioViewModelFactory(AudioRepository(a)))[AudioViewModel::class.java]
        cleared.loadAudioData()
        settle(cleared)
        store.clear()
        // Toggling Uno, then Dos, then Uno again leaves only Dos, and idling between taps lets
        // each write finish in turn.
        listOf("Uno", "Dos", "Uno").forEach { vm.toggleFavorite(vm.song(it)); TestHost.idle() }
        vm.updateAlbumArtwork("A", Uri.parse("content://art/a"))
        vm.updateAlbumArtwork("B", Uri.parse("content://art/b"))
        TestHost.idle()
        // The stored favorites list holds only Dos: the list is written whole each time, while the
        // artwork map keeps both albums.
        assertEquals(listOf(vm.song("Dos").id), doc().get("favorites"))
        assertEquals(listOf("Dos"), vm.favoritesList.value.map { it.title })
        assertEquals(mapOf("A" to "content://art/a", "B" to "content://art/b"), doc().get("albumArtworks"))
        assertTrue(other.song("Dos").isFavorite)
        // The cleared view model no longer hears updates, whereas the live one shows Dos as a
        // favorite and album A's artwork on Uno.
        assertFalse(cleared.song("Dos").isFavorite)
        assertEquals(Uri.parse("content://art/a"), other.song("Uno").artworkUri)
    }
}
