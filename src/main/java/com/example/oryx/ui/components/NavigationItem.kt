/*
 * Defines the fixed bottom navigation destinations as a sealed class. Each of its four objects
 * carries a route key, a filled and an outlined icon, and a display title. Callers can pick the
 * filled or outlined icon by selection state and match routes against the navigation graph.
 */
package com.example.oryx.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Album
import androidx.compose.material.icons.filled.AutoGraph
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.outlined.Album as OutlinedAlbum
import androidx.compose.material.icons.outlined.AutoGraph as OutlinedAutoGraph
import androidx.compose.material.icons.outlined.Home as OutlinedHome
import androidx.compose.material.icons.outlined.LibraryMusic as OutlinedLibraryMusic
import androidx.compose.ui.graphics.vector.ImageVector

// ── Definición de items del bottom nav ────────────────────────────────────────
sealed class NavigationItem(
    val route: String,
    val filledIcon: ImageVector,
    val outlinedIcon: ImageVector,
    val title: String
) {
    /**
     * The aliased outlined imports keep them apart from the filled ones of the same name; routes
     * are lower-case keys, while titles are display text and may differ, as with Albums.
     */
    object Home : NavigationItem("home", Icons.Filled.Home, Icons.Outlined.OutlinedHome, "Home")
    object Playlist : NavigationItem("playlist", Icons.Filled.LibraryMusic, Icons.Outlined.OutlinedLibraryMusic, "Playlist")
    object Albums : NavigationItem("albums", Icons.Filled.Album, Icons.Outlined.OutlinedAlbum, "Álbumes")
    object Tools : NavigationItem("tools", Icons.Filled.AutoGraph, Icons.Outlined.OutlinedAutoGraph, "Herramientas")
}
