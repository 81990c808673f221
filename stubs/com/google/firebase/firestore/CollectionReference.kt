// Stand-in for Cloud Firestore's collection reference (not served by the registry): names documents of the in-memory store.
package com.google.firebase.firestore

class CollectionReference internal constructor(private val firestore: FirebaseFirestore, private val path: String) {
    fun document(documentPath: String) = DocumentReference(firestore, "$path/$documentPath")
}
