package com.example.oryx

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start (not a test): a few songs in the library, then MainActivity; prints the texts on screen. */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        TestHost.addSong("Groove 128 bpm", "Nova", "Noches")
        TestHost.addSong("Beat de Verano", "Sol", "Verano")
        TestHost.addSong("Lluvia", "Nova", "Noches")
        TestHost.launch()
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
            .forEach { println("screen: $it") }
    }
}
