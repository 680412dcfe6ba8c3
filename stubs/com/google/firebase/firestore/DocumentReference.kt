// Stand-in for Cloud Firestore's DocumentReference: one document path in the in-process store.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DocumentReference internal constructor(internal val path: String) {

    fun collection(collectionPath: String): CollectionReference = CollectionReference("$path/$collectionPath")

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(snapshot())

    /** Replaces the document. */
    fun set(data: Map<String, Any?>): Task<Void> {
        DocumentStore.write(listOf(path)) { docs -> docs[path] = applyChanges(emptyMap(), data) }
        return Tasks.forResult<Void>(null)
    }

    /** With SetOptions.merge() the given fields go over the existing ones; the others stay. */
    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void> {
        DocumentStore.write(listOf(path)) { docs -> docs[path] = applyChanges(docs[path].orEmpty(), data) }
        return Tasks.forResult<Void>(null)
    }

    /** Changes the given fields of an existing document; fails with NOT_FOUND when there is none. */
    fun update(data: Map<String, Any?>): Task<Void> {
        val found = DocumentStore.write(listOf(path)) { docs ->
            val old = docs[path]
            // A key such as "a.b" is stored as that one top-level field, whereas Firestore's
            // update() reads the dots as a path into nested maps.
            if (old != null) docs[path] = applyChanges(old, data)
            old != null
        }
        return if (found) Tasks.forResult<Void>(null)
        else Tasks.forException(
            FirebaseFirestoreException("No document to update: $path", FirebaseFirestoreException.Code.NOT_FOUND)
        )
    }

    fun update(field: String, value: Any?): Task<Void> = update(mapOf(field to value))

    fun delete(): Task<Void> {
        DocumentStore.write(listOf(path)) { docs -> docs.remove(path) }
        return Tasks.forResult<Void>(null)
    }

    /** Calls the listener with the document now and after each change, until remove(). */
    fun addSnapshotListener(
        listener: (DocumentSnapshot?, FirebaseFirestoreException?) -> Unit
    ): ListenerRegistration = DocumentStore.watch(path, ::snapshot) { listener(it, null) }

    private fun snapshot() = DocumentSnapshot(path.substringAfterLast('/'), this, DocumentStore.read(path))

    private fun applyChanges(old: Map<String, Any?>, changes: Map<String, Any?>): Map<String, Any?> {
        val fields = LinkedHashMap(old)
        changes.forEach { (name, value) -> fields[name] = if (value is FieldValue) value.applyTo(old[name]) else value }
        return fields
    }
}
