// Stand-in for Cloud Firestore's CollectionReference: a collection path in the in-process store.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class CollectionReference internal constructor(path: String) : Query(path) {

    fun document(documentPath: String): DocumentReference = DocumentReference("$collectionPath/$documentPath")

    /** Writes the data under a new random 20-character id. */
    fun add(data: Map<String, Any?>): Task<DocumentReference> {
        val id = (1..20).map { idChars.random() }.joinToString("")
        val ref = document(id)
        ref.set(data)
        return Tasks.forResult(ref)
    }

    private companion object {
        val idChars = ('A'..'Z') + ('a'..'z') + ('0'..'9')
    }
}
