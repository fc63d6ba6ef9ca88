// Stand-in for Firestore's write helpers and small types (not served by the registries here):
// transactions and batches that collect writes and apply them atomically to the in-memory store,
// SetOptions.merge(), FieldValue.increment(), FieldPath.documentId(), listener interfaces, the
// exception type and the @DocumentId annotation. Only the members the app calls.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseException

/**
 * Collects writes in transactions and batches for FirebaseFirestore to apply at once; this
 * exception carries only a message, without the error code Firestore's exception has.
 */
class FirebaseFirestoreException(message: String) : FirebaseException(message)

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

interface ListenerRegistration {
    fun remove()
}

/** Marks the property that toObject fills with the document id; it is not written as a field. */
@Target(AnnotationTarget.FIELD, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER)
@Retention(AnnotationRetention.RUNTIME)
annotation class DocumentId

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        private val MERGE = SetOptions(true)

        /** Fields given are written (nested maps merged), all others are kept. */
        @JvmStatic
        fun merge(): SetOptions = MERGE
    }
}

/** A value computed from the stored one when the write is applied. */
class FieldValue private constructor(internal val incrementBy: Long) {
    companion object {
        /** Adds [l] to the stored number; a missing or non-numeric field becomes [l]. */
        @JvmStatic
        fun increment(l: Long): FieldValue = FieldValue(l)
    }
}

class FieldPath private constructor(private val segments: List<String>) {
    /** Dotted form, or null for the document id. */
    internal val dottedOrNull: String?
        get() = if (this === DOCUMENT_ID) null else segments.joinToString(".")

    companion object {
        private val DOCUMENT_ID = FieldPath(listOf("__name__"))

        @JvmStatic
        fun documentId(): FieldPath = DOCUMENT_ID
    }
}

/**
 * Reads see the committed store; writes are collected and applied together when the transaction
 * function returns (see FirebaseFirestore.runTransaction).
 */
class Transaction internal constructor(private val firestore: FirebaseFirestore) {

    fun interface Function<TResult> {
        fun apply(transaction: Transaction): TResult
    }

    internal val ops = ArrayList<WriteOp>()

    /**
     * Reads may follow writes here, unlike Firestore, which rejects a read made after a write.
     */
    fun get(documentRef: DocumentReference): DocumentSnapshot = firestore.snapshotOf(documentRef)

    fun set(documentRef: DocumentReference, data: Any): Transaction = apply {
        ops += WriteOp.set(documentRef, data, merge = false)
    }

    fun set(documentRef: DocumentReference, data: Any, options: SetOptions): Transaction = apply {
        ops += WriteOp.set(documentRef, data, options.merge)
    }

    fun update(documentRef: DocumentReference, field: String, value: Any?, vararg moreFieldsAndValues: Any?): Transaction = apply {
        ops += WriteOp.update(documentRef, field, value, moreFieldsAndValues)
    }

    fun delete(documentRef: DocumentReference): Transaction = apply {
        ops += WriteOp.Delete(documentRef.path)
    }
}

class WriteBatch internal constructor(private val firestore: FirebaseFirestore) {

    private val ops = ArrayList<WriteOp>()

    fun set(documentRef: DocumentReference, data: Any): WriteBatch = apply {
        ops += WriteOp.set(documentRef, data, merge = false)
    }

    fun update(documentRef: DocumentReference, field: String, value: Any?, vararg moreFieldsAndValues: Any?): WriteBatch = apply {
        ops += WriteOp.update(documentRef, field, value, moreFieldsAndValues)
    }

    /** Applies every write or, if one fails (an update of a missing document), none. */
    fun commit(): Task<Void> = firestore.write(ops.toList())
}
