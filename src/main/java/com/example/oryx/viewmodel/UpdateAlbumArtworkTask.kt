/*
 * Stores a new artwork URI for one album in the user's Firestore document. It reads the current
 * albumArtworks map, adds or replaces the album's entry, and merge-writes the whole map back. Any
 * failure is printed and swallowed.
 */
package com.example.oryx.viewmodel

import android.net.Uri

import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase

import kotlinx.coroutines.tasks.await

/**
 * Tarea para actualizar el arte de un álbum en Firebase Cloud Firestore.
 */
class UpdateAlbumArtworkTask(private val user: FirebaseUser, private val albumName: String, private val newArtworkUri: Uri) {
    suspend operator fun invoke() {
        try {
            val document = Firebase.firestore.collection("users").document(user.uid).get().await()
            @Suppress("UNCHECKED_CAST")
            val currentArtworks = document.get("albumArtworks") as? MutableMap<String, String> ?: mutableMapOf()
            currentArtworks[albumName] = newArtworkUri.toString()
            val userData = mapOf("albumArtworks" to currentArtworks)
            Firebase.firestore.collection("users").document(user.uid).set(userData, SetOptions.merge()).await()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
