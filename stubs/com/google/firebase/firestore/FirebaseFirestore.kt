// Stand-in for Cloud Firestore (not served by the registries here): a working in-memory document
// database for this app. Documents live by path ("col/doc/sub/doc"), subcollections included;
// writes (set, merge, update, delete, batches, transactions) are applied atomically under one
// lock; snapshot listeners get the current state at once and again after every write that changes
// what they cover, delivered on the main looper like the real SDK. Tasks are the real
// play-services-tasks, returned already complete. Only the members the app calls, plus
// resetForTests().
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.TreeMap

class FirebaseFirestore private constructor() {

    internal val lock = Any()
    /** Document data by full path; values are plain, frozen types (see Values). */
    private val docs = TreeMap<String, Map<String, Any?>>()
    private val listeners = ArrayList<SnapshotRegistration<*>>()

    fun collection(collectionPath: String): CollectionReference =
        CollectionReference(this, Paths.join(null, collectionPath, document = false))

    fun collectionGroup(collectionId: String): Query {
        require(collectionId.isNotEmpty() && '/' !in collectionId) {
            "Invalid collectionId '$collectionId'. Collection IDs must not be empty or contain '/'."
        }
        return Query(this, QuerySpec(collectionPath = null, groupId = collectionId))
    }

    fun batch(): WriteBatch = WriteBatch(this)

    /**
     * Runs [updateFunction] and applies its writes atomically. The store lock is held for the whole
     * run, so no other write can interleave and the function never has to be retried.
     */
    fun <TResult> runTransaction(updateFunction: Transaction.Function<TResult>): Task<TResult> {
        // Firebase calls the update function off the caller's thread and completes its Task later,
        // but here the function runs on the calling thread and the returned Task is already
        // complete.
        synchronized(lock) {
            val transaction = Transaction(this)
            val result = try {
                updateFunction.apply(transaction)
            } catch (e: Exception) {
                return Tasks.forException(e)
            }
            commit(transaction.ops)?.let { return Tasks.forException(it) }
            return Tasks.forResult(result)
        }
    }

    // ---- store ----

    internal fun snapshotOf(ref: DocumentReference): DocumentSnapshot =
        synchronized(lock) { DocumentSnapshot(ref, docs[ref.path]) }

    internal fun runQuery(spec: QuerySpec): QuerySnapshot = synchronized(lock) {
        val candidates: Collection<Map.Entry<String, Map<String, Any?>>> = if (spec.collectionPath != null) {
            val prefix = spec.collectionPath + "/"
            docs.subMap(prefix, true, prefix + '\uffff', false).entries
                .filter { it.key.indexOf('/', prefix.length) < 0 }
        } else {
            docs.entries.filter { Paths.parentCollectionId(it.key) == spec.groupId }
        }
        var rows = candidates.filter { e ->
            val id = e.key.substringAfterLast('/')
            spec.filters.all { it.matches(id, e.value) }
        }
        // Like Firestore, ordering on a field leaves out the documents that lack it.
        for (order in spec.orders) rows = rows.filter { Values.lookup(it.value, order.field) !== Values.MISSING }
        val lastDescending = spec.orders.lastOrNull()?.direction == Query.Direction.DESCENDING
        rows = rows.sortedWith { a, b ->
            for (order in spec.orders) {
                val c = Values.compare(Values.lookup(a.value, order.field), Values.lookup(b.value, order.field))
                if (c != 0) return@sortedWith if (order.direction == Query.Direction.DESCENDING) -c else c
            }
            val byPath = a.key.compareTo(b.key)
            if (lastDescending) -byPath else byPath
        }
        if (spec.limit != null) rows = rows.take(spec.limit.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
        QuerySnapshot(rows.map { DocumentSnapshot(DocumentReference(this, it.key), it.value) })
    }

    internal fun write(ops: List<WriteOp>): Task<Void> {
        commit(ops)?.let { return Tasks.forException(it) }
        // Firebase completes a write Task only once the server acknowledges the write, so offline
        // it stays pending, but here the write is applied and the Task is already complete on
        // return.
        return Tasks.forResult<Void>(null)
    }

    /** Applies all [ops] or none of them; returns the failure, if any. */
    internal fun commit(ops: List<WriteOp>): Exception? {
        synchronized(lock) {
            val staged = LinkedHashMap<String, Map<String, Any?>?>()
            for (op in ops) {
                val old = if (staged.containsKey(op.path)) staged[op.path] else docs[op.path]
                staged[op.path] = when (op) {
                    is WriteOp.Set ->
                        if (op.merge) Values.merge(old ?: emptyMap(), op.data) else Values.resolve(op.data, old)
                    is WriteOp.Update -> {
                        if (old == null) return FirebaseFirestoreException("No document to update: ${op.path}")
                        var data: Map<String, Any?> = old
                        for ((field, value) in op.fields) data = Values.setPath(data, field, value)
                        data
                    }
                    is WriteOp.Delete -> null
                }
            }
            for ((path, data) in staged) {
                if (data == null) docs.remove(path) else docs[path] = Values.freeze(data)
            }
            for (registration in listeners.toList()) registration.refresh(force = false)
            return null
        }
    }

    // ---- listeners ----

    internal fun <T> listen(
        compute: () -> T,
        stateOf: (T) -> Any?,
        listener: EventListener<T>
    ): ListenerRegistration = synchronized(lock) {
        val registration = SnapshotRegistration(this, compute, stateOf, listener)
        listeners.add(registration)
        registration.refresh(force = true)
        registration
    }

    internal fun unlisten(registration: SnapshotRegistration<*>) {
        synchronized(lock) { listeners.remove(registration) }
    }

    internal class SnapshotRegistration<T>(
        private val firestore: FirebaseFirestore,
        private val compute: () -> T,
        private val stateOf: (T) -> Any?,
        private val listener: EventListener<T>
    ) : ListenerRegistration {
        @Volatile var active = true
        private var lastState: Any? = null

        /** Called under the store lock: delivers a new snapshot when what it covers changed. */
        fun refresh(force: Boolean) {
            val snapshot = compute()
            val state = stateOf(snapshot)
            if (!force && state == lastState) return
            lastState = state
            // The error argument is always null here, whereas Firebase passes a
            // FirebaseFirestoreException when a listen fails, for example on denied permission,
            // and its snapshots also carry metadata such as whether they came from the cache.
            postToMain { if (active) listener.onEvent(snapshot, null) }
        }

        override fun remove() {
            active = false
            firestore.unlisten(this)
        }
    }

    internal fun reset() = synchronized(lock) {
        docs.clear()
        listeners.forEach { it.active = false }
        listeners.clear()
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance

        /** For tests: deletes every document and silences every snapshot listener. */
        @JvmStatic
        fun resetForTests() = instance.reset()

        /** Like the real SDK, events go to the main thread; without a main looper they run at once. */
        internal fun postToMain(block: () -> Unit) {
            val looper = Looper.getMainLooper()
            if (looper == null) block() else Handler(looper).post { block() }
        }
    }
}

internal sealed class WriteOp(val path: String) {
    class Set(path: String, val data: Map<String, Any?>, val merge: Boolean) : WriteOp(path)
    /** [fields] maps dotted field paths to plain values. */
    class Update(path: String, val fields: Map<String, Any?>) : WriteOp(path)
    class Delete(path: String) : WriteOp(path)

    companion object {
        fun set(ref: DocumentReference, data: Any, merge: Boolean) = Set(ref.path, Mapper.serializeDocument(data), merge)

        fun update(ref: DocumentReference, data: Map<String, Any?>): Update {
            val fields = LinkedHashMap<String, Any?>()
            for ((field, value) in data) fields[Paths.checkField(field)] = Mapper.serialize(value)
            return Update(ref.path, fields)
        }

        fun update(ref: DocumentReference, field: String, value: Any?, more: Array<out Any?>): Update {
            require(more.size % 2 == 0) {
                "Missing value in call to update(): field names and values must come in pairs."
            }
            val data = LinkedHashMap<String, Any?>()
            data[field] = value
            for (i in more.indices step 2) {
                val name = more[i] as? String
                    ?: throw IllegalArgumentException("Field names passed to update() must be Strings, got ${more[i]}")
                data[name] = more[i + 1]
            }
            return update(ref, data)
        }
    }
}

internal object Paths {
    /** Joins [relative] onto [base]; a document path has an even number of segments. */
    fun join(base: String?, relative: String, document: Boolean): String {
        require(relative.isNotEmpty()) { "Invalid path: it must be a non-empty string." }
        val full = if (base == null) relative else "$base/$relative"
        val segments = full.split('/')
        require(segments.none { it.isEmpty() }) { "Invalid path ($full): it must not contain empty segments." }
        val even = segments.size % 2 == 0
        require(even == document) {
            if (document) "Invalid document reference: '$full' has an odd number of segments."
            else "Invalid collection reference: '$full' has an even number of segments."
        }
        return full
    }

    /** The id of the collection that holds the document at [documentPath]. */
    fun parentCollectionId(documentPath: String): String =
        documentPath.substringBeforeLast('/').substringAfterLast('/')

    fun checkField(field: String): String {
        // Only empty segments are rejected here, while Firestore's dotted field paths also refuse
        // names containing the characters ~ * / [ or ], which need FieldPath.of() instead.
        require(field.isNotEmpty() && field.split('.').none { it.isEmpty() }) { "Invalid field path ($field)." }
        return field
    }
}
