// Stand-in for Cloud Firestore's Query (not served here): a collection read in one field's order.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class Query internal constructor(
    private val firestore: FirebaseFirestore,
    private val collectionPath: String,
    private val field: String,
    private val direction: Direction
) {
    enum class Direction { ASCENDING, DESCENDING }

    /** As in Firestore, documents without the ordering field are left out. */
    fun get(): Task<QuerySnapshot> {
        val matching = synchronized(firestore) {
            firestore.documents.filter { (path, data) ->
                path.substringBeforeLast('/') == collectionPath && data.containsKey(field)
            }
        }
        @Suppress("UNCHECKED_CAST")
        val ascending = matching.entries
            .sortedWith { a, b -> compareValues(a.value[field] as Comparable<Any>?, b.value[field] as Comparable<Any>?) }
            .map { DocumentSnapshot(it.key.substringAfterLast('/'), it.value) }
        return Tasks.forResult(QuerySnapshot(if (direction == Direction.DESCENDING) ascending.reversed() else ascending))
    }
}
