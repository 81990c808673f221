/*
 * A full-screen, five-track, eight-step drum sequencer that plays sound samples through a
 * SoundPool at a tempo the user sets. DrumMachineDialog owns all the state: tempo, the running
 * flag, the playhead, and each track's step list, volume and mute flag. A coroutine keyed on the
 * running flag moves the playhead and plays each track that is active and unmuted on that step.
 * ProTrackRow and StepCell write straight into those same state holders, so edits made during
 * playback are heard on the next step. The SoundPool is released when the dialog leaves
 * composition.
 */
package com.example.oryx.ui.components

import android.media.AudioAttributes
import android.media.SoundPool
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.oryx.R
import com.example.oryx.viewmodel.ThemeViewModel
import kotlinx.coroutines.delay

@Composable
fun DrumMachineDialog(
    themeViewModel: ThemeViewModel,
    onDismiss: () -> Unit
) {
    // The system back gesture is caught here and routed to onDismiss, so back closes the dialog
    // the same way the header's back button does.
    BackHandler { onDismiss() }

    val context = LocalContext.current

    // --- EL MOTOR DE INGENIERÍA (Source of Truth) ---
    var bpm by remember { mutableFloatStateOf(120f) }
    // This flag is the key of the clock LaunchedEffect below, so each toggle cancels the running
    // coroutine and starts a new one.
    var isRunning by remember { mutableStateOf(false) }
    // -1 means no step has sounded yet, so the first tick computes (-1 + 1) % 8 = 0 and plays step
    // 0 first.
    var currentStep by remember { mutableIntStateOf(-1) }

    // Patrones (8 pasos)
    val kickSteps = remember { mutableStateListOf(false, false, false, false, false, false, false, false) }
    // Each track has exactly eight booleans, indexed 0..7 like currentStep. The clock loop reads
    // these lists live, so a toggle during playback changes what the next pass of the playhead
    // plays.
    val snareSteps = remember { mutableStateListOf(false, false, false, false, false, false, false, false) }
    val hihatSteps = remember { mutableStateListOf(false, false, false, false, false, false, false, false) }
    val crashSteps = remember { mutableStateListOf(false, false, false, false, false, false, false, false) }
    val applauseSteps = remember { mutableStateListOf(false, false, false, false, false, false, false, false) }

    // Pipeline de Mezcla (Balance L/R)
    val kickVolume = remember { mutableFloatStateOf(1.0f) }
    // Each volume is passed as both the left and right gain to SoundPool.play, so it acts as one
    // mono level. The track sliders use the default 0..1 range, which matches SoundPool's volume
    // range.
    val snareVolume = remember { mutableFloatStateOf(0.8f) }
    val hihatVolume = remember { mutableFloatStateOf(0.6f) }
    val crashVolume = remember { mutableFloatStateOf(0.9f) }
    val applauseVolume = remember { mutableFloatStateOf(0.8f) }

    // Muting only skips the play call for that track, and the stored volume stays unchanged, so
    // unmuting brings back the same level.
    val kickMuted = remember { mutableStateOf(false) }
    val snareMuted = remember { mutableStateOf(false) }
    val hihatMuted = remember { mutableStateOf(false) }
    val crashMuted = remember { mutableStateOf(false) }
    val applauseMuted = remember { mutableStateOf(false) }

    // SoundPool (Hardware Mixer)
    val soundPool = remember {
        // The usage and content type mark these sounds as short game or interface effects for the
        // platform's audio routing.
        val attr = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        // At most 12 sounds can overlap. Tracks that fire on consecutive fast steps with long
        // samples can reach that limit, and SoundPool then stops one stream to start the new one.
        SoundPool.Builder().setMaxStreams(12).setAudioAttributes(attr).build()
    }

    // load runs asynchronously and returns a sample id right away. A play call made before loading
    // finishes stays silent. remember makes each sample load only once while the dialog stays in
    // composition.
    val kickId = remember { soundPool.load(context, R.raw.kick, 1) }
    val snareId = remember { soundPool.load(context, R.raw.snear, 1) }
    val hihatId = remember { soundPool.load(context, R.raw.hithat, 1) }
    val crashId = remember { soundPool.load(context, R.raw.crash, 1) }
    val applauseId = remember { soundPool.load(context, R.raw.aplauso, 1) }

    val accentColor = themeViewModel.primaryColor.value

    // Motor de reloj: acumula el tiempo transcurrido entre ticks
    LaunchedEffect(isRunning) {
        if (isRunning) {
            // The loop measures wall-clock time between passes instead of trusting delay() to be
            // exact, and adds it up in interval.
            var lastTick = System.currentTimeMillis()
            var interval = 0L
            while (isRunning) {
                val now = System.currentTimeMillis()
                val delta = now - lastTick
                lastTick = now
                // stepDelay is recomputed on every pass, so moving the tempo slider takes effect
                // at once. Worked values: 120 BPM gives 60000 / 240 = 250 ms per eighth note, 40
                // BPM gives 750 ms and 240 BPM gives 125 ms.
                interval += delta

                // Cálculo de corcheas
                val stepDelay = (60000 / (bpm * 2)).toLong()

                // interval is reset to 0 after a step, not reduced by stepDelay, so the overshoot
                // is dropped. Each step therefore lasts at least stepDelay, plus up to one polling
                // pass.
                if (interval >= stepDelay) {
                    // The playhead moves to the step that sounds now, and it wraps so it always
                    // stays within 0..7; the grid highlights the step being heard.
                    currentStep = (currentStep + 1) % 8
                    // The arguments after the volumes are priority 1, loop 0 (play once) and rate
                    // 1f (normal pitch). The five checks are independent, so several tracks can
                    // sound on the same step.
                    if (kickSteps[currentStep] && !kickMuted.value) soundPool.play(kickId, kickVolume.floatValue, kickVolume.floatValue, 1, 0, 1f)
                    if (snareSteps[currentStep] && !snareMuted.value) soundPool.play(snareId, snareVolume.floatValue, snareVolume.floatValue, 1, 0, 1f)
                    if (hihatSteps[currentStep] && !hihatMuted.value) soundPool.play(hihatId, hihatVolume.floatValue, hihatVolume.floatValue, 1, 0, 1f)
                    if (crashSteps[currentStep] && !crashMuted.value) soundPool.play(crashId, crashVolume.floatValue, crashVolume.floatValue, 1, 0, 1f)
                    if (applauseSteps[currentStep] && !applauseMuted.value) soundPool.play(applauseId, applauseVolume.floatValue, applauseVolume.floatValue, 1, 0, 1f)

                    interval = 0
                }
                // The loop polls about every 8 ms, which sets the timing resolution. This
                // suspension point is also where the coroutine gets cancelled when isRunning
                // changes or the dialog leaves.
                delay(8)
            }
        } else {
            // Stopping takes the playhead back before the first step, so the next start begins at
            // step 0.
            currentStep = -1
        }
    }

    // DisposableEffect(Unit) runs once, and onDispose frees the pool and its samples when the
    // dialog leaves composition. The loaded sample ids are invalid after that.
    DisposableEffect(Unit) { onDispose { soundPool.release() } }

    // --- INTERFAZ VIVA ORYX ---
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(themeViewModel.getCurrentBackgroundBrush())
    ) {
        // The reset callback clears every step of all five tracks. It leaves the tempo, volumes,
        // mutes and running state as they are, so a running sequence keeps ticking silently.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp, vertical = 24.dp)
        ) {
            // CABECERA
            DrumMachineHeader(onDismiss = onDismiss, onReset = {
                kickSteps.fill(false); snareSteps.fill(false); hihatSteps.fill(false); crashSteps.fill(false); applauseSteps.fill(false)
            })

            Spacer(modifier = Modifier.height(20.dp))

            // PANEL DE CONTROL DE TRANSPORTE
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color.Black.copy(alpha = 0.4f),
                shape = RoundedCornerShape(24.dp),
                border = BorderStroke(1.dp, Color.White.copy(alpha = 0.15f))
            ) {
                Column(modifier = Modifier.padding(20.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        Column {
                            Text("TEMPO", fontSize = 10.sp, fontWeight = FontWeight.Bold, color = Color.White.copy(alpha = 0.5f))
                            Row(verticalAlignment = Alignment.Bottom) {
                                // The tempo shows truncated, so 120.7 reads as 120, while the
                                // clock uses the exact float.
                                Text(bpm.toInt().toString(), fontSize = 48.sp, fontWeight = FontWeight.Black, color = Color.White)
                                Text("BPM", modifier = Modifier.padding(start = 6.dp, bottom = 10.dp), fontSize = 14.sp, color = Color.White)
                            }
                        }
                        // The button only flips isRunning. Starting and stopping the playback
                        // happen in the LaunchedEffect keyed on it.
                        FloatingActionButton(
                            onClick = { isRunning = !isRunning },
                            containerColor = if (isRunning) Color(0xFFFF3D00) else accentColor,
                            elevation = FloatingActionButtonDefaults.elevation(0.dp),
                            shape = RoundedCornerShape(16.dp)
                        ) {
                            Icon(if (isRunning) Icons.Default.Stop else Icons.Default.PlayArrow, null)
                        }
                    }
                    Spacer(modifier = Modifier.height(10.dp))
                    // The tempo slider gives a continuous value from 40 to 240 BPM, which bounds
                    // stepDelay between 750 ms and 125 ms.
                    Slider(value = bpm, onValueChange = { bpm = it }, valueRange = 40f..240f, colors = SliderDefaults.colors(thumbColor = Color.White, activeTrackColor = Color.White, inactiveTrackColor = Color.White.copy(alpha = 0.2f)))
                }
            }

            Spacer(modifier = Modifier.height(24.dp))

            // SECUENCIADOR PRINCIPAL
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Every row gets the same currentStep and isRunning, so all five grids highlight
                // the same column together.
                ProTrackRow("KICK", kickSteps, currentStep, isRunning, Color(0xFFFF5252), kickVolume, kickMuted)
                ProTrackRow("SNARE", snareSteps, currentStep, isRunning, Color(0xFF448AFF), snareVolume, snareMuted)
                ProTrackRow("HI-HAT", hihatSteps, currentStep, isRunning, Color(0xFFFFE57F), hihatVolume, hihatMuted)
                ProTrackRow("CRASH", crashSteps, currentStep, isRunning, Color(0xFF00E676), crashVolume, crashMuted)
                // The row labelled EFECTOS controls the applause sample and its own steps, volume
                // and mute state.
                ProTrackRow("EFECTOS", applauseSteps, currentStep, isRunning, Color(0xFFD1C4E9), applauseVolume, applauseMuted)
            }

            Spacer(modifier = Modifier.height(16.dp))
            Text(
                "4 TIEMPOS EN CORCHEAS • TIEMPO REAL",
                modifier = Modifier.fillMaxWidth(),
                fontSize = 10.sp, fontWeight = FontWeight.Bold, color = Color.White.copy(alpha = 0.4f),
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * Stateless header whose back and reset buttons only forward to the callbacks it receives.
 */
@Composable
fun DrumMachineHeader(onDismiss: () -> Unit, onReset: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        IconButton(onClick = onDismiss) {
            Icon(painterResource(id = R.drawable.ic_back), null, tint = Color.White)
        }
        Column {
            Text("ORYX STUDIO", fontSize = 10.sp, fontWeight = FontWeight.Bold, color = Color.White.copy(alpha = 0.7f), letterSpacing = 2.sp)
            Text("Drum Machine Pro", fontSize = 22.sp, fontWeight = FontWeight.Black, color = Color.White)
        }
        // The weighted spacer takes up the free width and pushes the reset button to the right
        // edge.
        Spacer(modifier = Modifier.weight(1f))
        IconButton(onClick = onReset, modifier = Modifier.background(Color.White.copy(alpha = 0.05f), CircleShape)) {
            Icon(painterResource(id = R.drawable.ic_refresh), null, tint = Color.White)
        }
    }
}

/**
 * One track's controls. It reads and writes the caller's volume state, mute state and step list
 * directly, so changes reach the clock loop without any callback.
 */
@Composable
fun ProTrackRow(
    name: String, steps: SnapshotStateList<Boolean>, currentStep: Int, isRunning: Boolean,
    color: Color, volume: MutableFloatState, isMuted: MutableState<Boolean>
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White.copy(alpha = 0.03f), RoundedCornerShape(16.dp))
            .padding(12.dp)
    ) {
        // --- SUPERIOR: NOMBRE + SLIDER DE VOLUMEN ---
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The fixed name width lines up the mute buttons and sliders across all rows
                // whatever the label length. A muted track's name turns gray.
                Text(name, modifier = Modifier.width(65.dp), fontSize = 12.sp, fontWeight = FontWeight.Black, color = if (isMuted.value) Color.Gray else Color.White)
                // Toggling mute changes the shared flag, which the clock loop checks on the next
                // step and which also dims this row's selected cells.
                IconButton(onClick = { isMuted.value = !isMuted.value }, modifier = Modifier.size(28.dp)) {
                    Icon(
                        if (isMuted.value) Icons.Default.VolumeOff else Icons.Default.VolumeUp,
                        null, modifier = Modifier.size(18.dp),
                        tint = if (isMuted.value) Color.Red else Color.White.copy(alpha = 0.5f)
                    )
                }
            }
            // SLIDER DE VOLUMEN
            Slider(
                value = volume.floatValue,
                onValueChange = { volume.floatValue = it },
                modifier = Modifier.width(100.dp).height(20.dp),
                colors = SliderDefaults.colors(
                    thumbColor = color,
                    activeTrackColor = color.copy(alpha = 0.5f),
                    inactiveTrackColor = Color.White.copy(alpha = 0.1f)
                )
            )
        }

        Spacer(modifier = Modifier.height(12.dp))

        // --- INFERIOR: GRILLA DE STEPS ---
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            for (i in 0 until 8) {
                val isActive = steps[i]
                // The playhead highlight appears only while running. When stopped, currentStep is
                // -1 and no cell is marked.
                val isCurrent = isRunning && currentStep == i
                // The toggle flips the entry in the shared list. This recomposes the row and
                // changes what the clock loop plays when it next reaches this step.
                StepCell(i, isActive, isCurrent, color, isMuted.value) { steps[i] = !steps[i] }
            }
        }
    }
}

/**
 * Declared on RowScope so weight(1f) can be used, which gives the eight cells of a row equal
 * widths.
 */
@Composable
fun RowScope.StepCell(index: Int, isSelected: Boolean, isCurrent: Boolean, activeColor: Color, isMuted: Boolean, onToggle: () -> Unit) {
    // The cell grows to 1.12 only when the playhead is on a selected step, meaning when it
    // actually sounds. A damping ratio of 0.6 makes it overshoot slightly before it settles.
    val scale by animateFloatAsState(if (isCurrent && isSelected) 1.12f else 1.0f, spring(dampingRatio = 0.6f), label = "stepScale")
    Box(
        modifier = Modifier
            .weight(1f)
            .height(44.dp)
            .scale(scale)
            .clip(RoundedCornerShape(8.dp))
            .background(when {
                // A selected cell keeps its track colour even under the playhead, where only the
                // white border and scaling set it apart. Muted tracks show selected cells at 30%
                // alpha.
                isSelected -> if (isMuted) activeColor.copy(alpha = 0.3f) else activeColor
                // An unselected cell under the playhead gets a white tint. Other unselected cells
                // alternate shades, with even indices 0, 2, 4 and 6 lighter than odd ones.
                isCurrent -> Color.White.copy(alpha = 0.25f)
                else -> if (index % 2 == 0) Color.White.copy(alpha = 0.12f) else Color.White.copy(alpha = 0.05f)
            })
            .border(if(isCurrent) 2.dp else 0.dp, if(isCurrent) Color.White else Color.Transparent, RoundedCornerShape(8.dp))
            .clickable(onClick = onToggle)
    )
}
