/*
 * Checks the pure list rules and theme lookups without launching the app: the search ranking of
 * `FilteredAudioList`, the home list of `HomeAudioList`, and the translations and font size labels
 * of `ThemeViewModel`. The two list classes are called as functions with a list and a query inside
 * `runBlocking`.
 */
package com.example.oryx.screens

import android.net.Uri
import com.example.oryx.TestHost
import com.example.oryx.model.Audio
import com.example.oryx.viewmodel.FilteredAudioList
import com.example.oryx.viewmodel.HomeAudioList
import com.example.oryx.viewmodel.ThemeViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreenRulesTest {
    /**
     * Builds an `Audio` with an empty uri and default artist and album, so only the fields a test
     * sets can match a query.
     */
    private fun song(id: Long, title: String, artist: String = "x", album: String = "y") =
        Audio(id, Uri.EMPTY, title, artist, album, 0, "")

    private fun ids(list: List<Audio>) = list.map { it.id }

    @Test
    fun filteredAudioListRanksByTiersAndKeepsOrderOfTies() = runBlocking {
        val list = listOf(
            song(1, "none"), song(2, "In album", album = "Rain songs"), song(3, "The Rain"),
            song(4, "Rainy day"), song(5, "Other", artist = "Rain"), song(6, "rain"), song(7, "Last Rain")
        )
        // 6: 5000+100, 4: 2000+100, 5: 1500+50, 3 and 7: 1000+100 in input order, 2: 300+20; 1 dropped
        assertEquals(listOf(6L, 4, 5, 3, 7, 2), ids(FilteredAudioList()(list, " RAIN ")))
        // A blank query returns the input list unchanged.
        assertEquals(list, FilteredAudioList()(list, "  "))
        // No field holds the whole query, so only the terms score: 4 has both (200)
        assertEquals(listOf(4L, 3, 6, 7, 5, 2), ids(FilteredAudioList()(list, "rain  day")))
    }

    @Test
    fun homeAudioListGivesFirstTenOrMatchesOfTitleAndArtist() = runBlocking {
        val list = (1L..12).map { song(it, "Song $it", artist = if (it == 12L) "DJ Beat" else "x") } +
            song(13, "Beat Box") + song(14, "z", album = "beat")
        // An empty query gives the first ten songs in order.
        assertEquals((1L..10).toList(), ids(HomeAudioList()(list, "")))
        // Matching ignores case and looks at title and artist only: song 14 has "beat" only in its
        // album and is left out.
        assertEquals(listOf(12L, 13), ids(HomeAudioList()(list, "BEAT")))
    }

    @Test
    fun translateFallsBackToTheKeyAndFontLabelsSetMultipliers() {
        val theme = ThemeViewModel(TestHost.app)
        // Spanish is the default, and an unknown key comes back as itself.
        assertEquals(listOf("Explorar", "Oryx Pro", "nope"), listOf("explore", "oryx_pro", "nope").map(theme::translate))
        theme.setLanguage("en")
        assertEquals(listOf("Explore", "GET PLAN"), listOf("explore", "acquire_plan").map(theme::translate))
        theme.setLanguage("pt")
        assertEquals("ADQUIRIR PLANO", theme.translate("acquire_plan"))
        theme.setLanguage("fr")
        // For an unsupported language the key itself is returned.
        assertEquals("explore", theme.translate("explore"))
        // An unknown label such as "Enorme" is still stored as the label but gets the 1.0
        // multiplier.
        mapOf("Pequeño" to 0.8f, "Grande" to 1.2f, "Extra Grande" to 1.4f, "Mediano" to 1.0f, "Enorme" to 1.0f).forEach { (label, m) ->
            theme.setFontSize(label)
            assertEquals(label, theme.fontSizeLabel.value)
            assertEquals(m, theme.fontSizeMultiplier.value)
        }
    }
}
