// Stand-in for Cloud Firestore's CollectionReference (not served here).
package com.google.firebase.firestore

/**
 * Unlike Firestore's CollectionReference, this stub is not a Query: it has no get(), so reads go
 * only through orderBy().
 */
class CollectionReference internal constructor(
    private val firestore: FirebaseFirestore,
    private val path: String
) {
    fun document(documentPath: String): DocumentReference = DocumentReference(firestore, "$path/$documentPath")

    fun orderBy(field: String, direction: Query.Direction): Query = Query(firestore, path, field, direction)
}
