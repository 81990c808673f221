// Stand-in for Firebase Auth's Kotlin extension (not served by the registry): one signed-in user per process.
package com.google.firebase.auth.ktx

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.ktx.Firebase

private val instance = FirebaseAuth()

val Firebase.auth: FirebaseAuth
    get() = instance
