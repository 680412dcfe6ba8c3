// Stand-in for Cloud Firestore's local store: every document of this process, keyed by its path.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper

internal object DocumentStore {
    private val docs = HashMap<String, Map<String, Any?>>()
    private val watches = ArrayList<Watch<*>>()

    @Synchronized
    fun read(path: String): Map<String, Any?>? = docs[path]

    /** The documents directly under a collection, as (id, fields), in id order. */
    @Synchronized
    fun list(collectionPath: String): List<Pair<String, Map<String, Any?>>> =
        docs.filterKeys { it.substringBeforeLast('/', "") == collectionPath }
            .map { (path, fields) -> path.substringAfterLast('/') to fields }
            .sortedBy { it.first }

    /**
     * Applies writes to the given paths at once, as the local cache does, then tells the listeners on
     * those documents or their collections whose results changed.
     */
    @Synchronized
    fun <R> write(paths: Collection<String>, block: (MutableMap<String, Map<String, Any?>>) -> R): R {
        val result = block(docs)
        val touched = paths.flatMap { listOf(it, it.substringBeforeLast('/', "")) }.toSet()
        watches.filter { it.path in touched }.forEach { it.refresh() }
        return result
    }

    @Synchronized
    fun <T> watch(path: String, read: () -> T, deliver: (T) -> Unit): ListenerRegistration {
        val watch = Watch(path, read, deliver)
        watches += watch
        watch.refresh()
        return ListenerRegistration { remove(watch) }
    }

    @Synchronized
    private fun remove(watch: Watch<*>) {
        watch.active = false
        watches -= watch
    }

    /** Empties the store and drops every listener, so nothing of one test reaches the next. */
    @Synchronized
    fun clear() {
        docs.clear()
        watches.forEach { it.active = false }
        watches.clear()
    }

    /** A snapshot listener: it is called only when what it reads differs from what it last got. */
    private class Watch<T>(val path: String, val read: () -> T, val deliver: (T) -> Unit) {
        @Volatile var active = true
        private var last: Any? = Unset

        fun refresh() {
            val snapshot = read()
            val content = when (snapshot) {
                is DocumentSnapshot -> snapshot.fields
                is QuerySnapshot -> snapshot.documents.map { it.id to it.fields }
                else -> snapshot
            }
            if (content == last) return
            last = content
            Handler(Looper.getMainLooper()).post { if (active) deliver(snapshot) }
        }
    }

    private object Unset
}
