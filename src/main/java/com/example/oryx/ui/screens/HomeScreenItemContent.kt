/*
 * Draws the home list's header row inside a lazy list item, with a translated title and subtitle
 * on the left and a round profile button on the right. Text sizes scale by fsMultiplier. The
 * button reads the auth state once per composition. When signed in, it shows the user's profile
 * image and sets the theme view model's profile-open flag. Otherwise it shows a generic account
 * icon and navigates to the "auth" route.
 */
package com.example.oryx.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.example.oryx.viewmodel.AuthState
import com.example.oryx.viewmodel.AuthViewModel
import com.example.oryx.viewmodel.ThemeViewModel

internal class HomeScreenItemContent(
    private val themeViewModel: ThemeViewModel,
    private val navController: NavController,
    private val fsMultiplier: Float,
    private val authState: State<AuthState>,
    private val authViewModel: AuthViewModel
) {
    /**
     * Declared as a LazyItemScope extension so it can only be invoked inside a lazy list item
     * block; the scope itself is not used in the body.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .padding(top = 64.dp, bottom = 24.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Each font size is a base times fsMultiplier, so a multiplier of 1.25 turns 34
                // into 42.5sp, and the negative letter spacing tightens the large title.
                Text(
                    themeViewModel.translate("explore"),
                    color = Color.White, fontSize = (34 * fsMultiplier).sp, fontWeight = FontWeight.ExtraBold,
                    letterSpacing = (-1).sp
                )
                Text(
                    themeViewModel.translate("music_today"),
                    color = Color.White.copy(0.4f), fontSize = (14 * fsMultiplier).sp, fontWeight = FontWeight.Medium
                )
            }
            
            // User Profile Icon with Image support
            val currentAuthState = authState.value
            // The click handler and the content below share the auth state snapshot taken just
            // above, so the icon shown and the tap action always agree. Reading authState.value
            // during composition also recomposes this item when the state changes.
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(0.08f))
                    .border(1.dp, Color.White.copy(0.1f), CircleShape)
                    .clickable { 
                        // Only an Authenticated state opens the profile; every other state sends
                        // the user to the auth screen.
                        if (currentAuthState is AuthState.Authenticated) {
                            themeViewModel.setProfileOpen(true)
                        } else {
                            navController.navigate("auth")
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                if (currentAuthState is AuthState.Authenticated) {
                    // The 52.dp size matches the Box, so the image fills the circle clipped by
                    // CircleShape.
                    ProfileImage(
                        currentAuthState,
                        authViewModel,
                        52.dp
                    )
                } else {
                    // The fallback icon is 28dp inside the 52dp circle, tinted to 60% white.
                    Icon(
                        imageVector = Icons.Default.AccountCircle,
                        contentDescription = "User",
                        modifier = Modifier.size(28.dp),
                        tint = Color.White.copy(0.6f)
                    )
                }
            }
        }
    }
}
