// Stand-in for Cloud Firestore's DocumentSnapshot (not served here): fields are null when the document does not exist.
package com.google.firebase.firestore

class DocumentSnapshot internal constructor(
    val id: String,
    private val data: Map<String, Any?>?
) {
    fun exists(): Boolean = data != null

    fun getString(field: String): String? = data?.get(field) as String?

    fun getLong(field: String): Long? = (data?.get(field) as Number?)?.toLong()
}
