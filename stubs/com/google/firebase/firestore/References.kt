// Stand-in for Firestore's references and queries (not served by the registries here): immutable
// descriptions of a collection, a document or a filtered/ordered/limited query, evaluated against
// the in-memory store of FirebaseFirestore. Only the members the app calls.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import kotlin.random.Random

/**
 * Builds immutable query descriptions: each where, orderBy or limit call returns a new Query over
 * a copied QuerySpec with one more Filter or Order. FirebaseFirestore evaluates that spec against
 * its in-memory store when the query is read or listened to.
 */
internal class Order(val field: String, val direction: Query.Direction)

internal class Filter(
    /** Dotted field path, or null for the document id. */
    private val field: String?,
    private val kind: Kind,
    private val values: List<Any?>
) {
    enum class Kind { EQUAL, IN, ARRAY_CONTAINS }

    fun matches(id: String, data: Map<String, Any?>): Boolean {
        val actual: Any? = if (field == null) id else Values.lookup(data, field)
        if (actual === Values.MISSING) return false
        return when (kind) {
            Kind.EQUAL, Kind.IN -> values.any { Values.same(actual, it) }
            Kind.ARRAY_CONTAINS -> actual is List<*> && actual.any { Values.same(it, values[0]) }
        }
    }
}

internal class QuerySpec(
    /** Path of the collection queried, or null for a collection group. */
    val collectionPath: String?,
    val groupId: String? = null,
    val filters: List<Filter> = emptyList(),
    val orders: List<Order> = emptyList(),
    val limit: Long? = null
) {
    fun copy(filter: Filter? = null, order: Order? = null, limit: Long? = this.limit) = QuerySpec(
        collectionPath, groupId,
        if (filter != null) filters + filter else filters,
        if (order != null) orders + order else orders,
        limit
    )
}

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val spec: QuerySpec
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any?): Query =
        Query(firestore, spec.copy(filter = Filter(Paths.checkField(field), Filter.Kind.EQUAL, listOf(Mapper.serialize(value)))))

    /**
     * Neither whereIn overload checks an upper bound on the number of values here, while Firestore
     * rejects an in filter with more values than it allows.
     */
    fun whereIn(field: String, values: List<Any?>): Query =
        Query(firestore, spec.copy(filter = Filter(Paths.checkField(field), Filter.Kind.IN, inValues(values))))

    fun whereIn(fieldPath: FieldPath, values: List<Any?>): Query =
        Query(firestore, spec.copy(filter = Filter(fieldPath.dottedOrNull, Filter.Kind.IN, inValues(values))))

    fun whereArrayContains(field: String, value: Any): Query =
        Query(firestore, spec.copy(filter = Filter(Paths.checkField(field), Filter.Kind.ARRAY_CONTAINS, listOf(Mapper.serialize(value)))))

    fun orderBy(field: String, direction: Direction): Query =
        Query(firestore, spec.copy(order = Order(Paths.checkField(field), direction)))

    fun limit(limit: Long): Query {
        require(limit > 0) { "Invalid Query. Query limit ($limit) is invalid. Limit must be positive." }
        return Query(firestore, spec.copy(limit = limit))
    }

    /**
     * The task returned here is already complete when get() returns, while a Firestore query task
     * completes later, after the read from the server or cache.
     */
    fun get(): Task<QuerySnapshot> = Tasks.forResult(firestore.runQuery(spec))

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        firestore.listen(
            { firestore.runQuery(spec) },
            { snapshot -> snapshot.documents.map { it.reference.path to it.fields } },
            listener
        )

    private fun inValues(values: List<Any?>): List<Any?> {
        require(values.isNotEmpty()) { "Invalid Query. A non-empty array is required for 'in' filters." }
        return values.map { Mapper.serialize(it) }
    }
}

class CollectionReference internal constructor(
    firestore: FirebaseFirestore,
    internal val path: String
) : Query(firestore, QuerySpec(collectionPath = path)) {

    /** The document that holds this subcollection, or null for a top-level collection. */
    val parent: DocumentReference?
        get() = if ('/' in path) DocumentReference(firestore, path.substringBeforeLast('/')) else null

    fun document(documentPath: String): DocumentReference =
        DocumentReference(firestore, Paths.join(path, documentPath, document = true))

    /** A reference with a new random id, like the ones Firestore generates. */
    fun document(): DocumentReference = document(newId())

    fun add(data: Any): Task<DocumentReference> {
        val ref = document()
        val op = WriteOp.set(ref, data, merge = false)
        firestore.commit(listOf(op))?.let { return Tasks.forException(it) }
        return Tasks.forResult(ref)
    }

    override fun equals(other: Any?) = other is CollectionReference && other.path == path
    override fun hashCode() = path.hashCode()
    override fun toString() = "CollectionReference($path)"

    private companion object {
        const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        fun newId(): String = (1..20).map { ID_CHARS[Random.nextInt(ID_CHARS.length)] }.joinToString("")
    }
}

class DocumentReference internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val path: String
) {
    val id: String
        get() = path.substringAfterLast('/')

    val parent: CollectionReference
        get() = CollectionReference(firestore, path.substringBeforeLast('/'))

    fun collection(collectionPath: String): CollectionReference =
        CollectionReference(firestore, Paths.join(path, collectionPath, document = false))

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(firestore.snapshotOf(this))

    fun set(data: Any): Task<Void> = firestore.write(listOf(WriteOp.set(this, data, merge = false)))

    /** Fields are dotted paths into maps; fails when the document does not exist. */
    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void> =
        firestore.write(listOf(WriteOp.update(this, field, value, moreFieldsAndValues)))

    fun update(data: Map<String, Any?>): Task<Void> = firestore.write(listOf(WriteOp.update(this, data)))

    fun delete(): Task<Void> = firestore.write(listOf(WriteOp.Delete(path)))

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        firestore.listen({ firestore.snapshotOf(this) }, { snapshot -> listOf(snapshot.fields) }, listener)

    override fun equals(other: Any?) = other is DocumentReference && other.path == path
    override fun hashCode() = path.hashCode()
    override fun toString() = "DocumentReference($path)"
}
