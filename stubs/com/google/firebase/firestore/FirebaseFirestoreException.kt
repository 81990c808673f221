// Stand-in for Cloud Firestore's error type (not served by the registry).
package com.google.firebase.firestore

class FirebaseFirestoreException(message: String) : Exception(message)
