// Stand-in for Cloud Firestore's FieldValue: a change worked out from the field's stored value.
package com.google.firebase.firestore

class FieldValue private constructor(private val change: (Any?) -> Any?) {

    internal fun applyTo(old: Any?): Any? = change(old)

    companion object {
        /** Adds to a stored number; a missing or non-numeric field becomes the amount itself. */
        @JvmStatic
        fun increment(l: Long): FieldValue = FieldValue { old ->
            when (old) {
                is Double, is Float -> (old as Number).toDouble() + l
                is Number -> old.toLong() + l
                else -> l
            }
        }

        @JvmStatic
        fun increment(d: Double): FieldValue = FieldValue { old -> ((old as? Number)?.toDouble() ?: 0.0) + d }

        /** Adds to a stored list the elements it lacks; a missing or non-list field becomes a list of them. */
        @JvmStatic
        fun arrayUnion(vararg elements: Any): FieldValue = FieldValue { old ->
            val list = (old as? List<*>).orEmpty().toMutableList()
            elements.forEach { if (it !in list) list += it }
            list
        }
    }
}
