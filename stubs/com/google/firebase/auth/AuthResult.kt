// Stand-in for Firebase Authentication's AuthResult (not served here).
package com.google.firebase.auth

class AuthResult(val user: FirebaseUser?)
