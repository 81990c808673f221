// Stand-in for Cloud Firestore's listener registration (not served by the registry).
package com.google.firebase.firestore

fun interface ListenerRegistration {
    /** Stops the listener: it gets no more snapshots. */
    fun remove()
}
