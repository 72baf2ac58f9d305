// Stand-in for Firebase Authentication's AuthCredential (not served here): holds the provider's token.
package com.google.firebase.auth

class AuthCredential internal constructor(internal val token: String)
