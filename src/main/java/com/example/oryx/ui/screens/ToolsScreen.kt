package com.example.oryx.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.oryx.viewmodel.ThemeViewModel

@Composable
fun ToolsScreen(themeViewModel: ThemeViewModel) {
    val fs = themeViewModel.fontSizeMultiplier.value
    // Cada botón abre su herramienta; MainActivity la dibuja encima mientras su estado es true
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(themeViewModel.getCurrentBackgroundBrush())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically)
    ) {
        Button(onClick = { themeViewModel.setTunerOpen(true) }, shape = RoundedCornerShape(16.dp), modifier = Modifier.fillMaxWidth()) {
            Text(themeViewModel.translate("tuner"), fontSize = (18 * fs).sp, fontWeight = FontWeight.Bold)
        }
        Button(onClick = { themeViewModel.setDrumMachineOpen(true) }, shape = RoundedCornerShape(16.dp), modifier = Modifier.fillMaxWidth()) {
            Text(themeViewModel.translate("drum_machine"), fontSize = (18 * fs).sp, fontWeight = FontWeight.Bold)
        }
    }
}
