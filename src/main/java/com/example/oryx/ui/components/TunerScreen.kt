/*
 * Shows a full-screen guitar tuner. Once microphone access is held, a coroutine runs runTuner off
 * the main thread and hands it six state holders; this composable reads those holders to draw the
 * note, the frequency, a cents needle and an in-tune label. A row of buttons writes the target
 * note and frequency into two of those holders, and AUTO clears both. The header back button and
 * system Back both close the overlay through ThemeViewModel.
 */
package com.example.oryx.ui.components

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.example.oryx.R
import com.example.oryx.viewmodel.ThemeViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

// Cuerdas de la guitarra en afinación estándar (Hz)
private val guitarStrings = listOf(
    "E2" to 82.41, "A2" to 110.00, "D3" to 146.83, "G3" to 196.00, "B3" to 246.94, "E4" to 329.63
)

@Composable
fun TunerScreen(themeViewModel: ThemeViewModel) {
    // Back is taken while the tuner is composed and closes it instead of leaving the screen.
    BackHandler { themeViewModel.setTunerOpen(false) }

    val context = LocalContext.current
    // Starts from the current grant, so no prompt appears when access was already given.
    var hasPermission by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
    }
    // The answer updates hasPermission; a grant changes the effect's key and restarts it into the
    // tuner branch.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { hasPermission = it }

    // --- ESTADO DEL AFINADOR ---
    val detectedFrequency = remember { mutableFloatStateOf(0f) }
    // null means AUTO, matching the first button; targetFreq is then 0.0.
    val targetNote = remember { mutableStateOf<String?>(null) }
    val noteName = remember { mutableStateOf("-") }
    val targetFreq = remember { mutableDoubleStateOf(0.0) }
    val centsOff = remember { mutableFloatStateOf(0f) }
    val isAfinado = remember { mutableStateOf(false) }

    // The microphone runs only while the screen is shown; leaving composition cancels the loop,
    // which releases the recorder. Reads block, so the loop runs off the main thread.
    LaunchedEffect(hasPermission) {
        // After a denial hasPermission stays false, the key does not change, and the prompt is not
        // shown again until the tuner is reopened.
        if (!hasPermission) {
            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        } else {
            withContext(Dispatchers.Default) {
                runTuner(detectedFrequency, targetNote, noteName, targetFreq, centsOff, isAfinado)
            }
        }
    }

    // The needle color follows isAfinado, as does the label under the needle.
    val needleColor = if (isAfinado.value) Color(0xFF00E676) else Color(0xFFFF3D00)

    // --- INTERFAZ ---
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(themeViewModel.getCurrentBackgroundBrush())
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // CABECERA
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                // Closes the tuner the same way as system Back.
                IconButton(onClick = { themeViewModel.setTunerOpen(false) }) {
                    Icon(painterResource(id = R.drawable.ic_back), themeViewModel.translate("back"), tint = Color.White)
                }
                Column {
                    Text("ORYX STUDIO", fontSize = 10.sp, fontWeight = FontWeight.Bold, color = Color.White.copy(alpha = 0.7f), letterSpacing = 2.sp)
                    Text(themeViewModel.translate("tuner"), fontSize = 22.sp, fontWeight = FontWeight.Black, color = Color.White)
                }
            }

            Spacer(modifier = Modifier.height(40.dp))

            // NOTA Y FRECUENCIA
            Text(noteName.value, fontSize = 96.sp, fontWeight = FontWeight.Black, color = Color.White)
            // Locale.US keeps a dot as decimal separator whatever the device language, e.g. "110.0
            // Hz".
            Text(String.format(Locale.US, "%.1f Hz", detectedFrequency.floatValue), fontSize = 18.sp, color = Color.White.copy(alpha = 0.7f))

            Spacer(modifier = Modifier.height(32.dp))

            // AGUJA DE CENTS (-50 .. 50)
            val position = (centsOff.floatValue + 50f) / 100f
            // position maps cents to a share of the bar width: -50 gives 0, 0 gives 0.5, +20 gives
            // 0.7, +50 gives 1. The two weighted spacers split the remaining width in that ratio
            // around the 4dp needle.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(24.dp)
                    .background(Color.White.copy(alpha = 0.1f), RoundedCornerShape(12.dp))
            ) {
                // Weights must be positive, so each side has a floor; outside ±50 cents, e.g. +80
                // giving 1.3, the other side drops to 0.001 and the needle sits at the edge.
                Spacer(modifier = Modifier.weight(position.coerceAtLeast(0.001f)))
                Box(modifier = Modifier.width(4.dp).fillMaxHeight().background(needleColor))
                Spacer(modifier = Modifier.weight((1f - position).coerceAtLeast(0.001f)))
            }
            // %+ always prints the sign, e.g. "+7 cents" or "-12 cents"; zero prints as "+0".
            Text(String.format(Locale.US, "%+.0f cents", centsOff.floatValue), fontSize = 14.sp, color = Color.White)
            Spacer(modifier = Modifier.height(12.dp))
            Text(if (isAfinado.value) "AFINADO" else "DESAFINADO", fontSize = 20.sp, fontWeight = FontWeight.Black, color = Color.White)

            Spacer(modifier = Modifier.height(40.dp))

            // NOTA OBJETIVO: automático o una cuerda
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                (listOf<Pair<String?, Double>>(null to 0.0) + guitarStrings).forEach { (note, freq) ->
                    val selected = targetNote.value == note
                    // The list starts with a null entry for AUTO, so seven equal-width buttons
                    // share the row; a button is highlighted when its note equals targetNote, null
                    // included.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .background(Color.White.copy(alpha = if (selected) 0.4f else 0.1f), RoundedCornerShape(8.dp))
                            .clickable {
                                // The frequency goes first, so the loop never pairs a target with a stale one.
                                targetFreq.doubleValue = freq
                                targetNote.value = note
                            }
                            .padding(vertical = 10.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(note ?: "AUTO", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = Color.White)
                    }
                }
            }
        }
    }
}
