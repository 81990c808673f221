package com.example.oryx.viewmodel

import com.google.firebase.auth.FirebaseUser

/** Sign-in state shown by the header, the playlists screen and the auth screen. */
sealed class AuthState {
    object Unauthenticated : AuthState()
    data class Authenticated(val user: FirebaseUser) : AuthState()
    data class Error(val message: String) : AuthState()
}
