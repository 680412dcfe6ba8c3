// Stand-in for Cloud Firestore's DocumentSnapshot: one document's fields as they were when read.
package com.google.firebase.firestore

import java.lang.reflect.Modifier

class DocumentSnapshot internal constructor(
    val id: String,
    val reference: DocumentReference,
    /** Null when the document does not exist. */
    internal val fields: Map<String, Any?>?
) {
    fun exists(): Boolean = fields != null

    operator fun get(field: String): Any? = fields?.get(field)

    fun getString(field: String): String? = get(field) as String?

    fun getBoolean(field: String): Boolean? = get(field) as Boolean?

    fun getLong(field: String): Long? = (get(field) as Number?)?.toLong()

    fun getDouble(field: String): Double? = (get(field) as Number?)?.toDouble()

    /**
     * Builds the object as Firestore does: its no-argument constructor, then each field named like
     * a document field set from it (numbers converted to the field's type). Null for a missing document.
     */
    fun <T> toObject(valueType: Class<T>): T? {
        val fields = fields ?: return null
        val constructor = try {
            valueType.getDeclaredConstructor()
        } catch (e: NoSuchMethodException) {
            throw RuntimeException("Could not deserialize object. Class ${valueType.name} does not define a no-argument constructor.")
        }
        constructor.isAccessible = true
        val result = constructor.newInstance()
        var type: Class<*>? = valueType
        while (type != null && type != Any::class.java) {
            for (field in type.declaredFields) {
                if (Modifier.isStatic(field.modifiers) || field.name !in fields) continue
                val value = convert(fields[field.name], field.type)
                if (value == null && field.type.isPrimitive) continue
                field.isAccessible = true
                // Fields are set directly, even private ones, without setters; Firestore maps
                // public fields and setters, and turns nested maps into objects, which are
                // assigned here as they are.
                field.set(result, value)
            }
            type = type.superclass
        }
        return result
    }

    private fun convert(value: Any?, type: Class<*>): Any? {
        if (value !is Number) return value
        return when (type) {
            Long::class.java, java.lang.Long::class.java -> value.toLong()
            Int::class.java, java.lang.Integer::class.java -> value.toInt()
            Double::class.java, java.lang.Double::class.java -> value.toDouble()
            Float::class.java, java.lang.Float::class.java -> value.toFloat()
            else -> value
        }
    }
}
