// Stand-in for Cloud Firestore's QuerySnapshot (not served here).
package com.google.firebase.firestore

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)
