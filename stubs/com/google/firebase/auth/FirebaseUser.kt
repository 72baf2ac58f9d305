// Stand-in for Firebase Authentication's FirebaseUser (not served here).
package com.google.firebase.auth

class FirebaseUser(val uid: String)
