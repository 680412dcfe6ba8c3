// Stand-in for Cloud Firestore's Query: filters and orders the documents of one collection in this process.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp

open class Query internal constructor(
    internal val collectionPath: String,
    private val filters: List<(Map<String, Any?>) -> Boolean> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList()
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any?): Query =
        where(field) { compare(it, value) == 0 || it == value }

    fun whereLessThan(field: String, value: Any): Query = where(field) { (compare(it, value) ?: 0) < 0 }

    fun whereGreaterThan(field: String, value: Any): Query = where(field) { (compare(it, value) ?: 0) > 0 }

    /** Documents lacking the field are left out, as Firestore does. */
    fun orderBy(field: String, direction: Direction = Direction.ASCENDING): Query =
        Query(collectionPath, filters + { fields: Map<String, Any?> -> field in fields }, orders + (field to direction))

    /**
     * Every mix of filters and orders runs here, where Firestore needs a composite index for many
     * of them.
     */
    fun get(): Task<QuerySnapshot> = Tasks.forResult(run())

    /** Calls the listener with the results now and again whenever they change, until remove(). */
    fun addSnapshotListener(
        listener: (QuerySnapshot?, FirebaseFirestoreException?) -> Unit
    ): ListenerRegistration = DocumentStore.watch(collectionPath, ::run) { listener(it, null) }

    private fun where(field: String, test: (Any?) -> Boolean) =
        Query(collectionPath, filters + { fields: Map<String, Any?> -> field in fields && test(fields[field]) }, orders)

    private fun run(): QuerySnapshot {
        val matching = DocumentStore.list(collectionPath).filter { (_, fields) -> filters.all { it(fields) } }
        // Ties keep the id order that list() gives, as Firestore orders last by document id.
        val sorted = orders.foldRight(matching) { (field, direction), docs ->
            val ascending = Comparator<Pair<String, Map<String, Any?>>> { a, b ->
                val x = a.second[field]
                val y = b.second[field]
                // Lists, maps and other values after strings all tie here and keep id order, where
                // Firestore orders them further by type and content.
                rank(x).compareTo(rank(y)).takeIf { it != 0 } ?: compare(x, y) ?: 0
            }
            docs.sortedWith(if (direction == Direction.DESCENDING) ascending.reversed() else ascending)
        }
        return QuerySnapshot(sorted.map { (id, fields) ->
            DocumentSnapshot(id, DocumentReference("$collectionPath/$id"), fields)
        })
    }

    private companion object {
        /** Firestore's order between value types: null, booleans, numbers, timestamps, strings, the rest. */
        fun rank(value: Any?): Int = when (value) {
            null -> 0
            is Boolean -> 1
            is Number -> 2
            is Timestamp -> 3
            is String -> 4
            else -> 5
        }

        /** Compares numbers as numbers (whatever their type), strings, timestamps and booleans; else null. */
        fun compare(a: Any?, b: Any?): Int? = when {
            a is Number && b is Number ->
                if (a is Double || a is Float || b is Double || b is Float) a.toDouble().compareTo(b.toDouble())
                else a.toLong().compareTo(b.toLong())
            a is String && b is String -> a.compareTo(b)
            a is Timestamp && b is Timestamp -> a.compareTo(b)
            a is Boolean && b is Boolean -> a.compareTo(b)
            else -> null
        }
    }
}
