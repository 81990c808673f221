// Stand-in for Cloud Firestore's snapshot listener interface (not served by the registry).
package com.google.firebase.firestore

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}
