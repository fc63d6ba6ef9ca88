// Stand-in for Firestore's snapshots (not served by the registries here): a document's data (or
// its absence) and a query's documents as read from the in-memory store, with typed getters and
// toObject/toObjects mapping into the app's classes. Only the members the app calls.
package com.google.firebase.firestore

/**
 * Wraps a document's plain data or its absence, and a query's list of such snapshots; typed
 * getters read dotted paths, and toObject maps fields through Mapper.
 */
class DocumentSnapshot internal constructor(
    val reference: DocumentReference,
    /** The document's plain data, or null when it does not exist. */
    internal val fields: Map<String, Any?>?
) {
    val id: String
        get() = reference.id

    fun exists(): Boolean = fields != null

    /** Maps the data by property name into [valueType]; null when the document does not exist. */
    fun <T> toObject(valueType: Class<T>): T? = fields?.let { Mapper.toObject(it, valueType, id) }

    /** The value at a dotted field path, or null when it is absent. */
    fun get(field: String): Any? {
        val data = fields ?: return null
        val value = Values.lookup(data, Paths.checkField(field))
        return if (value === Values.MISSING) null else value
    }

    fun getString(field: String): String? = typed(field, String::class.java)

    fun getLong(field: String): Long? = typed(field, Number::class.java)?.toLong()

    fun getBoolean(field: String): Boolean? = typed(field, Boolean::class.javaObjectType)

    private fun <T> typed(field: String, type: Class<T>): T? {
        val value = get(field) ?: return null
        if (!type.isInstance(value)) {
            throw RuntimeException("Field '$field' is not a ${type.name}")
        }
        return type.cast(value)
    }
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {

    val isEmpty: Boolean
        get() = documents.isEmpty()

    fun size(): Int = documents.size

    fun <T> toObjects(clazz: Class<T>): List<T> = documents.map { Mapper.toObject(it.fields!!, clazz, it.id) }
}
