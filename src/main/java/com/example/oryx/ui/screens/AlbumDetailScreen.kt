/*
 * Shows the songs of one album, chosen by exact match on albumName, beneath a back-navigating top
 * bar. The shared audio list is collected from AudioViewModel and filtered to the album. Its first
 * song supplies the header data, and each song gets its own row in one scrolling list. Current
 * audio and playback state go unchanged to the header and every row. The list fades and slides in
 * once, after the screen's first composition.
 */
package com.example.oryx.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.example.oryx.model.Audio
import com.example.oryx.viewmodel.AudioViewModel
import com.example.oryx.viewmodel.ThemeViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AlbumDetailScreen(
    viewModel: AudioViewModel,
    themeViewModel: ThemeViewModel,
    navController: NavController,
    albumName: String
) {
    // collectAsState recomposes this screen whenever the list changes, and the keyed remember
    // below then filters it again.
    val audioList by viewModel.audioList.collectAsState()
    val currentAudio = viewModel.currentAudio
    val isPlayingState = viewModel.isPlaying

    // The filter is case-sensitive string equality and re-runs when either the list or albumName
    // changes. No match gives an empty list, not an error.
    val albumSongs = remember(audioList, albumName) {
        audioList.filter { it.album == albumName }
    }

    // This is null when no song matches albumName, so AlbumHeaderItem must cope with a missing album.
    val albumInfo = remember(albumSongs) {
        albumSongs.firstOrNull()
    }

    val themePrimary = themeViewModel.primaryColor.value
    // A very dark primary color falls back to a bright accent
    val accentColor = remember(themePrimary) {
        // Luminance runs from 0 to 1. Black (0) is below 0.15 and takes the fixed color, while
        // white (1) keeps the theme primary.
        if (themePrimary.luminance() < 0.15f) Color(0xFF00B0FF) else themePrimary
    }

    // Starting hidden gives AnimatedVisibility a change from false to true, so the enter animation
    // plays. Starting visible would show the list with no animation.
    var contentVisible by remember { mutableStateOf(false) }

    // With a Unit key this runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        contentVisible = true
    }

    // Both parts last 600 ms. The slide always starts 40 px below the final position, whatever the
    // content height.
    val topEntrance = fadeIn(animationSpec = tween(600)) + slideInVertically(initialOffsetY = { 40 }, animationSpec = tween(600))

    Column(modifier = Modifier
        .fillMaxSize()
        .background(themeViewModel.getCurrentBackgroundBrush())) {

        CenterAlignedTopAppBar(
            title = {
                Text(
                    themeViewModel.translate("album_detail"),
                    fontWeight = FontWeight.Black,
                    fontSize = (20 * themeViewModel.fontSizeMultiplier.value).sp
                )
            },
            navigationIcon = {
                IconButton(onClick = { navController.popBackStack() }) {
                    Icon(Icons.Default.ArrowBack, null)
                }
            },
            colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = Color.Transparent, titleContentColor = Color.White)
        )

        AnimatedVisibility(visible = contentVisible, enter = topEntrance) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 120.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The header is the first lazy item, so it scrolls with the songs and still
                // appears when albumSongs is empty.
                item {
                    AlbumHeaderItem(
                        albumInfo = albumInfo,
                        accentColor = accentColor,
                        albumSongs = albumSongs,
                        currentAudio = currentAudio,
                        viewModel = viewModel,
                        isPlayingState = isPlayingState,
                        themeViewModel = themeViewModel
                    )
                }
                // The item itself is ignored. Each row gets its index and the whole album list,
                // and picks out its own song from them.
                itemsIndexed(albumSongs) { index, _ ->

                    AlbumSongItem(
                        index = index,
                        albumSongs = albumSongs,
                        currentAudio = currentAudio,
                        accentColor = accentColor,
                        viewModel = viewModel,
                        isPlayingState = isPlayingState
                    )
                }
            }
        }
    }
}
