/*
 * Draws a 36 dp white icon. It shows a stop symbol while the passed running state is true and a
 * play arrow otherwise; the caller owns and toggles that state.
 */
package com.example.oryx.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun DrumMachineDialogPlayStopIcon(isRunning: MutableState<Boolean>) {
    // Reading isRunning.value here subscribes this composable, so it recomposes and swaps the icon
    // whenever the caller flips the state.
    val playIcon = if (isRunning.value) {
        Icons.Default.Stop
    } else {
        Icons.Default.PlayArrow
    }

    Icon(
        imageVector = playIcon,
        contentDescription = null,
        modifier = Modifier.size(36.dp),
        tint = Color.White
    )
}
