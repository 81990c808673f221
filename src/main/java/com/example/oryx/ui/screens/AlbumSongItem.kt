/*
 * Builds pieces of an album page. A song row reads its song from the album list by index,
 * highlights itself while it is the current song, and gets its click handlers from PlayAudioAction
 * and ToggleFavoriteAction. The album play button's content switches its icon and label on whether
 * the album is playing.
 */
package com.example.oryx.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.oryx.model.Audio
import com.example.oryx.viewmodel.AudioViewModel
import com.example.oryx.viewmodel.ThemeViewModel

/** One row of the album detail: track number, title and artist, marked while it is the current song. */
@Composable
fun AlbumSongItem(
    index: Int,
    albumSongs: List<Audio>,
    currentAudio: State<Audio?>,
    accentColor: Color,
    viewModel: AudioViewModel,
    isPlayingState: State<Boolean>
) {
    // index must lie within albumSongs, or the lookup throws.
    val audio = albumSongs[index]
    // The current song is matched by id, not by object equality, so a copy with a different
    // favorite flag still counts.
    val isCurrent = currentAudio.value?.id == audio.id
    // The outer padding comes before the background, so the highlight is inset 16dp from the
    // sides, and the inner 12dp pads the content inside it. The click handler is obtained from
    // PlayAudioAction at composition, with the whole album list.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .background(if (isCurrent) accentColor.copy(alpha = 0.15f) else Color.Transparent, RoundedCornerShape(16.dp))
            .clickable(onClick = PlayAudioAction(isCurrent, viewModel, audio, albumSongs))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // --- NÚMERO DE PISTA (icono mientras suena) ---
        if (isCurrent && isPlayingState.value) {
            // The icon replaces the track number only while the current song is playing; when it
            // is paused the number returns. Both take 28dp so the titles stay aligned.
            Icon(Icons.Default.PlayArrow, null, tint = accentColor, modifier = Modifier.width(28.dp))
        } else {
            Text("${index + 1}", color = Color.White.copy(0.5f), fontSize = 14.sp, modifier = Modifier.width(28.dp))
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(audio.title, color = if (isCurrent) accentColor else Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            Text(audio.artist, color = Color.White.copy(0.5f), fontSize = 13.sp, maxLines = 1)
        }
        IconButton(onClick = ToggleFavoriteAction(viewModel, audio)) {
            // The heart follows isFavorite of the Audio passed in, so it changes once the list
            // supplies an updated Audio.
            Icon(
                if (audio.isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                contentDescription = "Favorite",
                tint = if (audio.isFavorite) accentColor else Color.White.copy(0.5f)
            )
        }
    }
}

/** Content of the album header's button: pause while the album plays, play otherwise. */
@Composable
fun AlbumPlayButtonContent(isAlbumCurrentlyPlaying: Boolean, themeViewModel: ThemeViewModel) {
    Icon(if (isAlbumCurrentlyPlaying) Icons.Default.Pause else Icons.Default.PlayArrow, null)
    Spacer(modifier = Modifier.width(8.dp))
    // The label is scaled by the font multiplier, e.g. 1.25 gives 17.5sp.
    Text(
        themeViewModel.translate(if (isAlbumCurrentlyPlaying) "pause" else "play"),
        fontWeight = FontWeight.Bold,
        fontSize = (14 * themeViewModel.fontSizeMultiplier.value).sp
    )
}
