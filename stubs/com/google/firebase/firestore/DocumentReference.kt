// Stand-in for Cloud Firestore's DocumentReference (not served here).
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DocumentReference internal constructor(
    private val firestore: FirebaseFirestore,
    private val path: String
) {
    fun collection(collectionPath: String): CollectionReference = CollectionReference(firestore, "$path/$collectionPath")

    /** SetOptions here is only merge(): the given fields replace their old values, other fields stay. */
    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void> {
        synchronized(firestore) {
            firestore.documents[path] = (firestore.documents[path] ?: emptyMap()) + data
        }
        return Tasks.forResult<Void>(null)
    }

    /** Deleting a document that does not exist also succeeds. */
    fun delete(): Task<Void> {
        synchronized(firestore) {
            firestore.documents.remove(path)
        }
        return Tasks.forResult<Void>(null)
    }

    fun get(): Task<DocumentSnapshot> {
        val data = synchronized(firestore) { firestore.documents[path] }
        return Tasks.forResult(DocumentSnapshot(path.substringAfterLast('/'), data))
    }
}
