// Stand-in for Cloud Firestore's document reference (not served by the registry): reads and writes the in-memory store.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, private val path: String) {

    /** Replaces the whole document. */
    fun set(data: Any): Task<Void> = firestore.write(path, copyValue(data) as Map<String, Any?>)

    /** With [SetOptions.merge]: nested maps are merged field by field, lists and other values replaced. */
    fun set(data: Any, options: SetOptions): Task<Void> =
        firestore.write(path, mergeMaps(firestore.documents[path] ?: emptyMap<String, Any?>(), copyValue(data) as Map<*, *>))

    /** Replaces one field; the Task fails when the document does not exist. */
    fun update(field: String, value: Any?): Task<Void> {
        val old = firestore.documents[path]
            ?: return Tasks.forException(FirebaseFirestoreException("No document to update: $path"))
        return firestore.write(path, old + (field to copyValue(value)))
    }

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(firestore.snapshot(path))

    /** Delivers the current snapshot now and a new one after every write, on the main thread, until removed. */
    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration {
        firestore.listeners.getOrPut(path) { mutableListOf() } += listener
        firestore.deliver(listener, firestore.snapshot(path))
        return ListenerRegistration { firestore.listeners[path]?.remove(listener) }
    }
}
