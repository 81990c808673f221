// Stand-in for Firebase Auth's sign-in result (not served by the registry).
package com.google.firebase.auth

class AuthResult(val user: FirebaseUser?)
