// Stand-in for Firebase Auth (not served by the registry): a plain e-mail sign-in with no server.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseAuth internal constructor() {
    var currentUser: FirebaseUser? = null
        private set

    /** An empty e-mail or password fails; otherwise signs in a user whose uid comes from the e-mail. */
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        if (email.isEmpty() || password.isEmpty()) {
            return Tasks.forException(IllegalArgumentException("E-mail and password must not be empty"))
        }
        val user = FirebaseUser(UUID.nameUUIDFromBytes(email.toByteArray()).toString(), email, null)
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
    }
}
