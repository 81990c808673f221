package com.example.oryx.viewmodel

/** A user's playlist: entry ids in order, each entry's config under its entry id. */
data class Playlist(
    val id: String,
    val name: String,
    val songIds: List<String> = emptyList(),
    val songConfigs: Map<String, SongConfig> = emptyMap()
)

/** How one playlist entry plays: its song, speed, pitch, custom title and saved base BPM. */
data class SongConfig(
    val songId: Long,
    val speed: Float,
    val pitch: Float,
    val customTitle: String?,
    val savedBaseBpm: Int?
)
