/*
 * Hosts the app's whole interface in one activity. onCreate loads the music library once audio
 * read access is held, either at once or after the prompt, then sets up the player and passes any
 * VIEW intent's uri to playback; onNewIntent repeats that last step for later intents. A coroutine
 * follows sign-in changes, reloading data on sign-in and clearing favorites on sign-out. The
 * composed tree takes its color scheme and overlays from ThemeViewModel flags, and wraps a NavHost
 * of six routes in a Scaffold with an ad banner and a four-tab bar. It shows a login dialog while
 * AudioViewModel's showAuthAlert is true.
 */
package com.example.oryx

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.lifecycle.lifecycleScope
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.example.oryx.repository.AudioRepository
import com.example.oryx.ui.components.AdBanner
import com.example.oryx.ui.components.DrumMachineDialog
import com.example.oryx.ui.components.NavigationItem
import com.example.oryx.ui.components.TunerScreen
import com.example.oryx.ui.screens.AlbumDetailScreen
import com.example.oryx.ui.screens.AlbumsScreen
import com.example.oryx.ui.screens.AuthScreen
import com.example.oryx.ui.screens.HomeScreen
import com.example.oryx.ui.screens.PlaylistScreen
import com.example.oryx.ui.screens.ProfilePanel
import com.example.oryx.ui.screens.ToolsScreen
import com.example.oryx.viewmodel.AudioViewModel
import com.example.oryx.viewmodel.AudioViewModelFactory
import com.example.oryx.viewmodel.AuthState
import com.example.oryx.viewmodel.AuthViewModel
import com.example.oryx.viewmodel.ThemeViewModel
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Created through the factory so the view model gets a repository built on the application
     * context, which outlives this activity; the view model itself survives configuration changes.
     */
    val audioViewModel: AudioViewModel by viewModels { AudioViewModelFactory(AudioRepository(applicationContext)) }
    val themeViewModel: ThemeViewModel by viewModels()
    val authViewModel: AuthViewModel by viewModels()

    /**
     * Android 13 (API 33) split storage access by media type, so newer systems need the
     * audio-specific permission and older ones the general storage read.
     */
    private val readAudioPermission =
        if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_AUDIO else Manifest.permission.READ_EXTERNAL_STORAGE

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts. On a denial no load is attempted.
     */
    private val permissionRequest = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) audioViewModel.loadAudioData()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Exactly one of the two branches reaches loadAudioData: directly when access is already
        // held, or from the launcher callback after the user grants it.
        if (checkSelfPermission(readAudioPermission) == PackageManager.PERMISSION_GRANTED) {
            audioViewModel.loadAudioData()
        } else {
            permissionRequest.launch(readAudioPermission)
        }
        // The player is set up before the launching intent is handled, so playFromExternalUri is
        // only reached after initPlayer.
        audioViewModel.initPlayer(this)
        playViewIntent(intent)

        // --- SESIÓN: al entrar se recargan las personalizaciones de la nube, al salir se limpian ---
        lifecycleScope.launch {
            // snapshotFlow emits the current sign-in state first and then only when it changes;
            // drop(1) discards that first value because loading was already handled above.
            // Example: launching while signed in emits true, which is dropped; signing out emits
            // false and clears favorites; signing back in emits true and reloads. The collector
            // lives in lifecycleScope, so it stops with the activity.
            snapshotFlow { authViewModel.authState.value is AuthState.Authenticated }.drop(1).collect { signedIn ->
                if (signedIn) audioViewModel.loadAudioData() else audioViewModel.clearFavorites()
            }
        }

        setContent {
            val primary = themeViewModel.primaryColor.value
            // A very dark primary falls back to the album detail's bright accent for buttons and
            // switches, under the stock dark labels; the primary itself is the background, under light text.
            val accent = if (primary.luminance() < 0.15f) Color(0xFF00B0FF) else primary
            // In dark mode the chosen color becomes the background and the accent becomes the
            // primary; light mode sets only the primary and keeps the stock background.
            MaterialTheme(
                colorScheme = if (themeViewModel.isDarkTheme.value) darkColorScheme(primary = accent, background = primary) else lightColorScheme(primary = primary)
            ) {
                val navController = rememberNavController()
                // This is the route pattern, not the filled-in path: on an album page it is
                // "album_detail/{albumName}", which matches no tab, so no tab shows as selected
                // there.
                val currentRoute = navController.currentBackStackEntryAsState().value?.destination?.route
                val showAuthAlert by audioViewModel.showAuthAlert.collectAsState()
                Box {
                    Scaffold(
                        bottomBar = {
                            Column {
                                AdBanner()
                                NavigationBar {
                                    listOf(NavigationItem.Home, NavigationItem.Playlist, NavigationItem.Albums, NavigationItem.Tools).forEach { item ->
                                        val selected = currentRoute == item.route
                                        NavigationBarItem(
                                            selected = selected,
                                            onClick = {
                                                navController.navigate(item.route) {
                                                    // Popping back to home before each tab switch drops
                                                    // everything above home, so Back from any tab
                                                    // returns home; launchSingleTop stops a tap on the
                                                    // current tab from stacking a second copy.
                                                    popUpTo("home")
                                                    launchSingleTop = true
                                                }
                                            },
                                            icon = { Icon(if (selected) item.filledIcon else item.outlinedIcon, item.title) },
                                            label = { Text(item.title) }
                                        )
                                    }
                                }
                            }
                        }
                    ) { padding ->
                        NavHost(navController, startDestination = "home", modifier = Modifier.padding(padding)) {
                            composable("home") { HomeScreen(audioViewModel, themeViewModel, navController, authViewModel) }
                            composable("playlist") { PlaylistScreen(audioViewModel, themeViewModel, navController, authViewModel) }
                            composable("albums") { AlbumsScreen(audioViewModel, themeViewModel, navController) }
                            // The album name comes from the route path; a missing argument becomes
                            // an empty name instead of a crash.
                            composable("album_detail/{albumName}") { entry ->
                                AlbumDetailScreen(audioViewModel, themeViewModel, navController, entry.arguments?.getString("albumName") ?: "")
                            }
                            composable("tools") { ToolsScreen(themeViewModel) }
                            composable("auth") { AuthScreen(authViewModel, themeViewModel, navController) }
                        }
                    }

                    // Overlays come after the Scaffold inside the Box, so each covers the tabs and
                    // screens while its flag is true; several can be open at once, later ones on
                    // top.
                    if (themeViewModel.isProfileOpen.value) ProfilePanel(themeViewModel, authViewModel)
                    if (themeViewModel.isTunerOpen.value) TunerScreen(themeViewModel)
                    if (themeViewModel.isDrumMachineOpen.value) {
                        DrumMachineDialog(themeViewModel, onDismiss = { themeViewModel.setDrumMachineOpen(false) })
                    }

                    // All three ways out call dismissAuthAlert; only the confirm button also
                    // navigates to the auth route.
                    if (showAuthAlert) {
                        AlertDialog(
                            onDismissRequest = { audioViewModel.dismissAuthAlert() },
                            title = { Text(themeViewModel.translate("login_required")) },
                            confirmButton = {
                                TextButton(onClick = {
                                    audioViewModel.dismissAuthAlert()
                                    navController.navigate("auth")
                                }) { Text(themeViewModel.translate("login")) }
                            },
                            dismissButton = {
                                TextButton(onClick = { audioViewModel.dismissAuthAlert() }) { Text(themeViewModel.translate("cancel")) }
                            }
                        )
                    }
                }
            }
        }
    }

    /**
     * Runs instead of onCreate when an intent reaches this already running instance, so files
     * opened later are also passed to playback.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        playViewIntent(intent)
    }

    // --- ARCHIVO ABIERTO DESDE OTRA APP ---
    private fun playViewIntent(intent: Intent?) {
        // Only VIEW intents that carry a data uri are acted on; launcher intents and VIEW intents
        // without data are ignored.
        if (intent?.action == Intent.ACTION_VIEW) intent.data?.let { audioViewModel.playFromExternalUri(it) }
    }
}
