package com.example.oryx

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @After fun end() = TestHost.end()
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun startShowsHomeHeaderAndBottomBar() {
        TestHost.launch()
        compose.onNodeWithText("Explorar").assertExists()
        listOf("Home", "Playlist", "Álbumes", "Herramientas").forEach { compose.onNodeWithText(it).assertExists() }
    }
}
