package com.example.oryx.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlaylistAdd
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.example.oryx.model.Audio
import com.example.oryx.viewmodel.AudioViewModel
import com.example.oryx.viewmodel.AuthViewModel
import com.example.oryx.viewmodel.Playlist
import com.example.oryx.viewmodel.ThemeViewModel

@Composable
fun HomeScreen(
    viewModel: AudioViewModel,
    themeViewModel: ThemeViewModel,
    navController: NavController,
    authViewModel: AuthViewModel
) {
    val homeAudioList by viewModel.homeAudioList.collectAsState()
    val searchQuery by viewModel.searchQuery.collectAsState()
    val playlists by viewModel.playlists.collectAsState()
    val currentAudio by viewModel.currentAudio
    val fs = themeViewModel.fontSizeMultiplier.value

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(themeViewModel.getCurrentBackgroundBrush()),
        contentPadding = PaddingValues(bottom = 120.dp)
    ) {
        // --- CABECERA ---
        item {
            with(HomeScreenItemContent(themeViewModel, navController, fs, authViewModel.authState, authViewModel)) { invoke() }
        }
        // --- BUSCADOR ---
        item {
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { viewModel.onSearchQueryChange(it) },
                placeholder = { Text(themeViewModel.translate("search_hint"), fontSize = (14 * fs).sp) },
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 8.dp)
            )
        }
        // --- CANCIONES ---
        items(homeAudioList, key = { it.id }) { audio ->
            HomeAudioRow(audio, currentAudio?.id == audio.id, playlists, viewModel, fs)
        }
    }
}

@Composable
private fun HomeAudioRow(audio: Audio, isCurrent: Boolean, playlists: List<Playlist>, viewModel: AudioViewModel, fs: Float) {
    var menuOpen by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = AudioItemClick(isCurrent, viewModel, audio))
            .padding(horizontal = 24.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(audio.title, color = Color.White, fontSize = (16 * fs).sp, fontWeight = FontWeight.Bold, maxLines = 1)
            Text(audio.artist, color = Color.White.copy(0.5f), fontSize = (13 * fs).sp, maxLines = 1)
        }
        IconButton(onClick = ToggleFavoriteAction(viewModel, audio)) {
            Icon(
                if (audio.isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                contentDescription = "Favorite",
                tint = Color.White.copy(0.6f)
            )
        }
        // --- AÑADIR A PLAYLIST ---
        Box {
            IconButton(onClick = { menuOpen = true }) {
                Icon(Icons.Default.PlaylistAdd, contentDescription = "Add to playlist", tint = Color.White.copy(0.6f))
            }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                playlists.forEach { playlist ->
                    DropdownMenuItem(
                        text = { Text(playlist.name) },
                        onClick = {
                            viewModel.addSongToPlaylist(playlist.id, audio.id)
                            menuOpen = false
                        }
                    )
                }
            }
        }
    }
}
