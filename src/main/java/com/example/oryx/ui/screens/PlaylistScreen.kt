package com.example.oryx.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.example.oryx.viewmodel.AudioViewModel
import com.example.oryx.viewmodel.AuthState
import com.example.oryx.viewmodel.AuthViewModel
import com.example.oryx.viewmodel.ThemeViewModel

@Composable
fun PlaylistScreen(
    viewModel: AudioViewModel,
    themeViewModel: ThemeViewModel,
    navController: NavController,
    authViewModel: AuthViewModel
) {
    val playlists by viewModel.playlists.collectAsState()
    val audioList by viewModel.audioList.collectAsState()
    val fs = themeViewModel.fontSizeMultiplier.value
    // null: campo de nombre cerrado
    var newName by remember { mutableStateOf<String?>(null) }
    var deleteId by remember { mutableStateOf<String?>(null) }

    // --- SIN SESIÓN ---
    if (authViewModel.authState.value !is AuthState.Authenticated) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(themeViewModel.getCurrentBackgroundBrush())
                .padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(themeViewModel.translate("playlist_login_required"), color = Color.White, fontSize = (16 * fs).sp, textAlign = TextAlign.Center)
            Button(onClick = { navController.navigate("auth") }, modifier = Modifier.padding(top = 24.dp)) {
                Text(themeViewModel.translate("login"), fontSize = (14 * fs).sp)
            }
        }
        return
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(themeViewModel.getCurrentBackgroundBrush()),
        contentPadding = PaddingValues(start = 24.dp, end = 24.dp, top = 48.dp, bottom = 120.dp)
    ) {
        // --- NUEVA PLAYLIST ---
        item {
            val name = newName
            if (name == null) {
                Button(onClick = { newName = "" }) { Text(themeViewModel.translate("new_playlist"), fontSize = (14 * fs).sp) }
            } else Column {
                OutlinedTextField(
                    value = name,
                    onValueChange = { newName = it },
                    placeholder = { Text(themeViewModel.translate("playlist_placeholder")) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Button(onClick = {
                    viewModel.createPlaylist(name)
                    newName = null
                }) { Text(themeViewModel.translate("create_playlist"), fontSize = (14 * fs).sp) }
            }
        }
        playlists.forEach { playlist ->
            // --- CABECERA DE LA LISTA ---
            item(key = playlist.id) {
                Row(modifier = Modifier.padding(top = 24.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(playlist.name, color = Color.White, fontSize = (20 * fs).sp, fontWeight = FontWeight.Black)
                        Text("${playlist.songIds.size} ${themeViewModel.translate("songs_saved")}", color = Color.White.copy(0.5f), fontSize = (13 * fs).sp)
                    }
                    IconButton(onClick = { deleteId = playlist.id }) {
                        Icon(Icons.Default.Delete, contentDescription = themeViewModel.translate("delete_playlist"), tint = Color.White.copy(0.6f))
                    }
                }
            }
            // --- ENTRADAS (cada una con su configuración) ---
            items(playlist.songIds, key = { playlist.id + "/" + it }) { entryId ->
                val config = playlist.songConfigs[entryId]
                val audio = audioList.find { it.id == config?.songId }
                if (config != null && audio != null) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { viewModel.playAudio(audio, playlistId = playlist.id, entryId = entryId) }
                            .padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(config.customTitle ?: audio.title, color = Color.White, fontSize = (15 * fs).sp, modifier = Modifier.weight(1f), maxLines = 1)
                        IconButton(onClick = { viewModel.removeSongFromPlaylist(playlist.id, entryId) }) {
                            Icon(Icons.Default.Close, contentDescription = "Remove", tint = Color.White.copy(0.6f))
                        }
                    }
                }
            }
        }
    }

    // --- CONFIRMAR BORRADO ---
    deleteId?.let { id ->
        AlertDialog(
            onDismissRequest = { deleteId = null },
            title = { Text(themeViewModel.translate("delete_playlist")) },
            text = { Text(themeViewModel.translate("delete_playlist_confirm")) },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.deletePlaylist(id)
                    deleteId = null
                }) { Text(themeViewModel.translate("delete")) }
            },
            dismissButton = {
                TextButton(onClick = { deleteId = null }) { Text(themeViewModel.translate("cancel")) }
            }
        )
    }
}
