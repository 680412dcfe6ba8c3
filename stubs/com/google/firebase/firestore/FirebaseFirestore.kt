// Stand-in for Cloud Firestore's FirebaseFirestore: documents live in this process.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFirestore private constructor() {

    fun collection(collectionPath: String): CollectionReference = CollectionReference(collectionPath)

    fun batch(): WriteBatch = WriteBatch()

    /** Empties the whole store (tests call it between tests). */
    fun clearPersistence(): Task<Void> {
        // Firestore clears only the local cache, and only before the instance starts; here
        // everything goes.
        DocumentStore.clear()
        return Tasks.forResult<Void>(null)
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}
