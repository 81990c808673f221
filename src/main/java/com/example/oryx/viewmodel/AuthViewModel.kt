package com.example.oryx.viewmodel

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/** Sign-in with e-mail and password; a user already signed in at start is Authenticated. */
class AuthViewModel : ViewModel() {
    private val _authState = mutableStateOf(
        Firebase.auth.currentUser?.let { AuthState.Authenticated(it) } ?: AuthState.Unauthenticated
    )
    val authState: State<AuthState> = _authState

    fun signIn(email: String, password: String) {
        viewModelScope.launch {
            _authState.value = try {
                val user = Firebase.auth.signInWithEmailAndPassword(email, password).await().user
                if (user != null) AuthState.Authenticated(user) else AuthState.Unauthenticated
            } catch (e: Exception) {
                AuthState.Error(e.message ?: e.toString())
            }
        }
    }

    fun signOut() {
        Firebase.auth.signOut()
        _authState.value = AuthState.Unauthenticated
    }
}
