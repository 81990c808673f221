/*
 * Robolectric UI tests for the drum machine and the tuner. They count SoundPool playbacks per raw
 * resource through PoolShadow, and they feed the microphone from a generated tone whose pitch the
 * test changes between waits. Waits go through run or TestHost.idleUntil. run also moves the
 * compose clock, because the drum loop's delay only advances on that clock.
 */
package com.example.oryx.tools

import android.content.Context
import android.media.SoundPool
import androidx.compose.ui.semantics.SemanticsActions.OnClick
import androidx.compose.ui.semantics.SemanticsActions.SetProgress
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.example.oryx.R
import com.example.oryx.TestHost
import org.junit.Assert.*
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSoundPool
import kotlin.math.PI
import kotlin.math.sin

@Implements(SoundPool::class)
class PoolShadow : ShadowSoundPool() {
    @Implementation
    override fun load(context: Context, resId: Int, priority: Int) = super.load(context, resId, priority).also { pool = this }
    companion object { lateinit var pool: PoolShadow }
}

/**
 * A sine wave with amplitude 8000, which stays inside the Short range, at sample index i of a
 * 44100 Hz stream.
 */
internal fun tone(hz: Double, i: Int) = (8000 * sin(2 * PI * hz * i / 44100)).toInt().toShort()

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PoolShadow::class])
class ToolsTest {
    @After fun end() = TestHost.end()
    @get:Rule val compose = createEmptyComposeRule()

    private fun plays(res: Int) = PoolShadow.pool.getResourcePlaybacks(res).size
    // The drum loop's delay runs on the compose test clock
    private fun run(cond: () -> Boolean) = TestHost.idleUntil { compose.mainClock.advanceTimeBy(8); cond() }
    private fun SemanticsNodeInteraction.tap() = performSemanticsAction(OnClick)
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    // hasText matches on a substring here, so a text such as "440.2 Hz" is found and parses to
    // 440.2.
    private fun number(unit: String) =
        compose.onNode(hasText(unit, true)).fetchSemanticsNode().config[SemanticsProperties.Text][0].text.removeSuffix(unit).toDouble()

    @Test
    fun drumMachinePlaysItsPattern() {
        val title = "Drum Machine Pro"
        val scenario = TestHost.launch()
        scenario.onActivity { it.themeViewModel.setDrumMachineOpen(true) }
        val grid = hasClickAction() and hasParent(hasScrollAction() and hasAnyChild(hasText("KICK")))
        val role = SemanticsMatcher.keyIsDefined(SemanticsProperties.Role)
        val header = compose.onAllNodes(hasClickAction() and hasAnySibling(hasText(title)))
        val tempo = compose.onNode(hasAnySibling(hasText("TEMPO")) and SemanticsMatcher.keyIsDefined(SetProgress))
        // Kick 0 y 4, caja 2 (silenciada), hi-hat en los 8 pasos
        val cells = compose.onAllNodes(grid and !role)
        // Indices count 8 cells per row, so 10 is the second row's step 2 and 16..23 fill the
        // third row.
        listOf(0, 4, 10).plus(16..23).forEach { cells[it].tap() }
        compose.onAllNodes(grid and role)[1].tap()
        tempo.performSemanticsAction(SetProgress) { it(240f) }
        // Tapping the clickable sibling of TEMPO starts the loop.
        compose.onNode(hasClickAction() and hasAnySibling(hasText("TEMPO"))).tap()

        // Dos vueltas: tras el paso 7 vuelve al 0
        var start = 0L
        // Kicks sit on steps 0 and 4 of 8, so they sound once every 4 hi-hats: (step+3)/4 gives 1
        // for steps 1 to 4, 2 for 5 and 5 for 17.
        for (step in 1..17) {
            run { plays(R.raw.hithat) >= step }
            if (step == 1) start = System.currentTimeMillis()
            assertEquals((step + 3) / 4, plays(R.raw.kick))
        }
        // The average ms per step over the 16 intervals from hi-hat 1 to hi-hat 17.
        val fast = (System.currentTimeMillis() - start) / 16
        assertEquals(0, plays(R.raw.snear))
        tempo.performSemanticsAction(SetProgress) { it(60f) }
        // Waiting for the next hi-hat first lines start up with a step at the new tempo.
        val h = plays(R.raw.hithat) + 1
        run { plays(R.raw.hithat) >= h }
        start = System.currentTimeMillis()
        run { plays(R.raw.hithat) >= h + 2 }
        // At tempo 60, two steps must take longer than five steps at tempo 240.
        assertTrue(fast in 100..240 && System.currentTimeMillis() - start > 5 * fast)
        // The grid marks the step being heard: the kick cell that just sounded pulses
        val kicks = plays(R.raw.kick) + 1
        run { plays(R.raw.kick) >= kicks }
        // Advancing 48 ms lands inside the pulse, when the kick cell that just sounded is drawn
        // more than 5% wider than cell 2.
        compose.mainClock.advanceTimeBy(48)
        fun width(cell: Int) = cells[cell].fetchSemanticsNode().boundsInRoot.width
        assertTrue(maxOf(width(0), width(4)) > width(2) * 1.05f)

        // After header[1] is tapped, 1200 ms with no kick or hi-hat plays shows the loop has
        // stopped.
        header[1].tap()
        PoolShadow.pool.clearPlayed()
        start = System.currentTimeMillis()
        run { System.currentTimeMillis() > start + 1200 }
        assertEquals(0, plays(R.raw.kick) + plays(R.raw.hithat))

        // header[0] closes the panel. After reopening, the back press must close it too.
        header[0].tap()
        assertFalse(shown(title))
        scenario.onActivity { it.themeViewModel.setDrumMachineOpen(true) }
        assertTrue(shown(title))
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        assertFalse(shown(title))
    }

    @Test
    fun tunerReadsMicrophone() {
        var hz = 440.0
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                var t = 0
                /**
                 * t keeps counting across reads, so the tone stays continuous, and hz is read on
                 * every sample.
                 */
                override fun readInShortArray(a: ShortArray, off: Int, n: Int, b: Boolean) =
                    n.also { for (i in 0 until n) a[off + i] = tone(hz, t++) }
            }
        }
        TestHost.launch().onActivity { it.themeViewModel.setTunerOpen(true) }
        TestHost.idleUntil { shown("A") && shown("AFINADO") }
        assertEquals(440.0, number(" Hz"), 1.0)
        hz = 0.0
        TestHost.idleUntil { shown("DESAFINADO") }
        hz = 466.0
        TestHost.idleUntil { shown("A#") }

        compose.onNodeWithText("E2").tap()
        // 84 Hz is about 33 cents above E2 (82.41 Hz), inside the expected 20..50 cent range.
        hz = 84.0
        TestHost.idleUntil { shown("E") && number(" Hz") in 83.0..85.0 }
        assertTrue(shown("DESAFINADO") && number(" cents") in 20.0..50.0)

        compose.onNodeWithContentDescription("Volver").tap()
        assertFalse(shown("AFINADO") || shown("DESAFINADO"))
    }
}
