// Stand-in for Cloud Firestore's write options (not served by the registry): only merge is used.
package com.google.firebase.firestore

class SetOptions private constructor() {
    companion object {
        private val MERGE = SetOptions()
        fun merge() = MERGE
    }
}
