// Stand-in for Firebase Auth's user (not served by the registry).
package com.google.firebase.auth

import android.net.Uri

class FirebaseUser(val uid: String, val email: String?, val photoUrl: Uri?)
