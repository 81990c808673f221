/*
 * Lists one row per album name found in the song list, showing the artwork, name and artist of the
 * first song that carries that name. Tapping a row navigates to album_detail with the name
 * encoded, the route MainActivity maps to the album detail screen.
 */
package com.example.oryx.ui.screens

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.example.oryx.viewmodel.AudioViewModel
import com.example.oryx.viewmodel.ThemeViewModel

@Composable
fun AlbumsScreen(
    viewModel: AudioViewModel,
    themeViewModel: ThemeViewModel,
    navController: NavController
) {
    val audioList by viewModel.audioList.collectAsState()
    // The multiplier scales both text sizes; e.g. 1.5 makes the album name 24sp.
    val fs = themeViewModel.fontSizeMultiplier.value

    // Un álbum por nombre; su primera canción aporta artista y portada
    val albums = remember(audioList) { audioList.distinctBy { it.album } }

    // albums keeps the first song of each name and is rebuilt only when the list changes. Albums
    // that share a name merge even across artists: songs from two albums both called "Greatest
    // Hits" give one row, with the first song's artist and cover.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(themeViewModel.getCurrentBackgroundBrush()),
        contentPadding = PaddingValues(top = 48.dp, bottom = 120.dp)
    ) {
        // Album names serve as item keys; LazyColumn needs unique keys, and distinctBy guarantees
        // them.
        items(albums, key = { it.album }) { album ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    // The name is encoded so that spaces and slashes stay inside one route segment.
                    .clickable { navController.navigate("album_detail/" + Uri.encode(album.album)) }
                    .padding(horizontal = 24.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The placeholder icon is drawn while the artwork loads; Crop fills the 64dp
                // square without distortion.
                AsyncImage(
                    model = album.artworkUri,
                    contentDescription = null,
                    modifier = Modifier
                        .size(64.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.White.copy(alpha = 0.05f)),
                    placeholder = rememberVectorPainter(Icons.Default.LibraryMusic),
                    contentScale = ContentScale.Crop
                )
                Spacer(modifier = Modifier.width(16.dp))
                Column {
                    // Long names are cut to one line.
                    Text(album.album, color = Color.White, fontSize = (16 * fs).sp, fontWeight = FontWeight.Bold, maxLines = 1)
                    Text(album.artist, color = Color.White.copy(0.5f), fontSize = (13 * fs).sp, maxLines = 1)
                }
            }
        }
    }
}
