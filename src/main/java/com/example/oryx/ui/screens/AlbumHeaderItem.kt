/*
 * Renders the album header as one lazy-list item: artwork, album title, artist and a single button
 * that plays the album, and it draws nothing when albumInfo is null. All the displayed text and
 * the artwork come from albumInfo, while albumSongs and the two State values drive only the
 * button. Those states are read twice. A remembered flag decides what AlbumPlayButtonContent
 * shows, together with themeViewModel. A fresh check at click time decides whether AudioViewModel
 * toggles the current playback or starts the album from its first song.
 */
package com.example.oryx.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.oryx.model.Audio
import com.example.oryx.viewmodel.AudioViewModel
import com.example.oryx.viewmodel.ThemeViewModel
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer

/** Header item of the album list: artwork, title, artist and a play button for the whole album. */
@Composable
internal fun LazyItemScope.AlbumHeaderItem(
    albumInfo: Audio?,
    accentColor: Color,
    albumSongs: List<Audio>,
    currentAudio: State<Audio?>,
    viewModel: AudioViewModel,
    isPlayingState: State<Boolean>,
    themeViewModel: ThemeViewModel,
) {
    // With a null albumInfo the item emits no content at all, not even the button, even if
    // albumSongs is non-empty.
    if (albumInfo != null) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Fixed 220 dp square clipped to rounded corners, with a faint white fill behind the
            // image area.
            Box(
                modifier = Modifier
                    .size(220.dp)
                    .clip(RoundedCornerShape(32.dp))
                    .background(Color.White.copy(alpha = 0.05f)),
                contentAlignment = Alignment.Center,
            ) {
                // Crop fills the whole square without distortion and trims whatever overhangs; the
                // LibraryMusic vector is painted while the artwork is loading.
                AsyncImage(
                    model = albumInfo.artworkUri,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    placeholder = rememberVectorPainter(
                        Icons.Default.LibraryMusic,
                    ),
                    contentScale = ContentScale.Crop,
                )
            }
            Spacer(modifier = Modifier.height(20.dp))
            Text(
                albumInfo.album,
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
            )
            // Unlike the title, this text sets no TextAlign.Center, so a wrapped artist name lines
            // up to the start while the title stays centred.
            Text(
                albumInfo.artist,
                color = accentColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(modifier = Modifier.height(20.dp))
            // True only while a song of this album is the current one and playback is running
            val isAlbumCurrentlyPlaying = remember(
                albumSongs,
                currentAudio.value,
                isPlayingState.value,
            ) {
                // Songs are compared by id rather than by object identity, so another Audio
                // instance for the same song still counts. A null currentAudio makes let yield
                // null, which is not == true, so then no song matches.
                val isCurrentAlbum =
                    albumSongs.any { song -> currentAudio.value?.let { song.id == it.id } == true }
                isCurrentAlbum && isPlayingState.value
            }
            // With an empty albumSongs the click does nothing.
            Button(
                onClick = {
                    if (albumSongs.isNotEmpty()) {
                        // This repeats the id check at click time instead of using
                        // isAlbumCurrentlyPlaying, which also requires playback to be running. As
                        // a result, a paused song from this album is toggled back on rather than
                        // the album being restarted.
                        if (albumSongs.any { song ->
                                currentAudio.value?.let {
                                    song.id == it.id
                                } == true
                            }
                        ) {
                            viewModel.togglePlayPause()
                        } else {
                            // Nothing from this album is current, so the first song starts and the
                            // full album list goes with it; for example, with [A, B, C] it calls
                            // playAudio(A, [A, B, C]).
                            viewModel.playAudio(albumSongs.first(), albumSongs)
                        }
                    }
                },
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = accentColor),
                content = {
                    AlbumPlayButtonContent(
                        isAlbumCurrentlyPlaying = isAlbumCurrentlyPlaying,
                        themeViewModel = themeViewModel,
                    )
                },
            )
        }
    }
}
