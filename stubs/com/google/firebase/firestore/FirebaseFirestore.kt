// Stand-in for Cloud Firestore's FirebaseFirestore (not served here): a small in-memory document store.
package com.google.firebase.firestore

/**
 * One process-wide store. Documents are kept by full path ("users/u1/favorites/42"); a document
 * belongs to the collection named by its path without the last segment.
 */
class FirebaseFirestore private constructor() {

    internal val documents = HashMap<String, Map<String, Any?>>()

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}
