// Stand-in for Cloud Firestore's settings (not served by the registry): holds the values it is built with.
package com.google.firebase.firestore

class FirebaseFirestoreSettings private constructor(val isPersistenceEnabled: Boolean, val cacheSizeBytes: Long) {
    class Builder {
        private var persistenceEnabled = true
        private var cacheSizeBytes = 100L * 1024 * 1024

        fun setPersistenceEnabled(enabled: Boolean) = apply { persistenceEnabled = enabled }
        fun setCacheSizeBytes(bytes: Long) = apply { cacheSizeBytes = bytes }
        fun build() = FirebaseFirestoreSettings(persistenceEnabled, cacheSizeBytes)
    }

    companion object {
        const val CACHE_SIZE_UNLIMITED = -1L
    }
}
