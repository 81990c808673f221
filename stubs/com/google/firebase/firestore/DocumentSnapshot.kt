// Stand-in for Cloud Firestore's document snapshot (not served by the registry): a copy of a document's data.
package com.google.firebase.firestore

class DocumentSnapshot internal constructor(private val data: Map<*, *>?) {
    fun exists() = data != null
    fun get(field: String): Any? = data?.get(field)
    fun getBoolean(field: String) = get(field) as Boolean?
    fun getString(field: String) = get(field) as String?
}
