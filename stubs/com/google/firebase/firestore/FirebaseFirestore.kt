// Stand-in for Cloud Firestore (not served by the registry): a small in-memory replacement.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** Holds every document of the process in memory, keyed by "collection/document". */
class FirebaseFirestore internal constructor() {
    var firestoreSettings: FirebaseFirestoreSettings = FirebaseFirestoreSettings.Builder().build()

    internal val documents = HashMap<String, Map<String, Any?>>()
    internal val listeners = HashMap<String, MutableList<EventListener<DocumentSnapshot>>>()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    internal fun snapshot(path: String) = DocumentSnapshot(documents[path]?.let { copyValue(it) as Map<*, *> })

    /** Stores the new data and delivers a snapshot of it to the document's listeners on the main thread. */
    internal fun write(path: String, data: Map<String, Any?>): Task<Void> {
        documents[path] = data
        listeners[path]?.forEach { deliver(it, snapshot(path)) }
        return Tasks.forResult(null)
    }

    internal fun deliver(listener: EventListener<DocumentSnapshot>, snapshot: DocumentSnapshot) {
        Handler(Looper.getMainLooper()).post { listener.onEvent(snapshot, null) }
    }
}

/** Deep copy as the service stores values: maps and lists copied, whole numbers as Long, decimals as Double. */
internal fun copyValue(value: Any?): Any? = when (value) {
    is Map<*, *> -> value.entries.associateTo(HashMap<String, Any?>()) { (k, v) -> k.toString() to copyValue(v) }
    is List<*> -> value.mapTo(ArrayList()) { copyValue(it) }
    is Int, is Short, is Byte -> (value as Number).toLong()
    is Float -> value.toDouble()
    else -> value
}

/** Merges [data] into [old] field by field: nested maps are merged, lists and other values replaced. */
internal fun mergeMaps(old: Map<*, *>, data: Map<*, *>): Map<String, Any?> {
    val result = HashMap<String, Any?>()
    old.forEach { (k, v) -> result[k.toString()] = v }
    data.forEach { (k, v) ->
        val existing = result[k.toString()]
        result[k.toString()] = if (existing is Map<*, *> && v is Map<*, *>) mergeMaps(existing, v) else v
    }
    return result
}
