package com.example.oryx.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.oryx.viewmodel.AuthState
import com.example.oryx.viewmodel.AuthViewModel

/** The user's photo when there is one, else the e-mail's initial, in a circle of [size]. */
@Composable
fun ProfileImage(state: AuthState.Authenticated, authViewModel: AuthViewModel, size: Dp) {
    val user = state.user
    Box(
        modifier = Modifier.size(size).clip(CircleShape).background(Color.White.copy(0.15f)),
        contentAlignment = Alignment.Center
    ) {
        if (user.photoUrl != null) {
            AsyncImage(
                model = user.photoUrl,
                contentDescription = user.email,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
        } else {
            Text(
                user.email?.take(1)?.uppercase() ?: "?",
                color = Color.White, fontSize = (size.value * 0.4f).sp, fontWeight = FontWeight.Bold
            )
        }
    }
}
