// Stand-in for Cloud Firestore's WriteBatch: deletes gathered and applied together on commit().
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class WriteBatch internal constructor() {
    private val deletes = mutableListOf<String>()

    fun delete(documentRef: DocumentReference): WriteBatch {
        deletes += documentRef.path
        return this
    }

    fun commit(): Task<Void> {
        // A batch can commit again here; Firestore forbids using it after commit().
        DocumentStore.write(deletes) { docs -> deletes.forEach { docs.remove(it) } }
        return Tasks.forResult<Void>(null)
    }
}
