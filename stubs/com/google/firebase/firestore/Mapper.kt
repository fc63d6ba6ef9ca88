// Stand-in for Firestore's value handling (not served by the registries here), written for this
// app: converts the app's objects to stored values and back by bean property name (getX()/isX()
// give property x; enums by name; numbers stored as Long/Double; nested classes, lists, maps and
// Timestamp), and compares, merges and updates stored values the way Firestore queries and writes
// need. Plain Java reflection only.
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import java.lang.reflect.Constructor
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable
import java.lang.reflect.WildcardType
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/** Stored values: null, Boolean, Long, Double, String, Timestamp, DocumentReference, List, Map. */
internal object Values {
    /** Marks a field that is absent (as opposed to present with null). */
    val MISSING = Any()

    fun lookup(data: Map<String, Any?>, path: String): Any? {
        var current: Any? = data
        for (segment in path.split('.')) {
            val map = current as? Map<*, *> ?: return MISSING
            if (!map.containsKey(segment)) return MISSING
            current = map[segment]
        }
        return current
    }

    /** Firestore's order across types: null, booleans, numbers, timestamps, strings, references, arrays, maps. */
    private fun rank(v: Any?): Int = when (v) {
        null -> 0
        is Boolean -> 1
        is Number -> 2
        is Timestamp -> 3
        is String -> 4
        is DocumentReference -> 5
        is List<*> -> 6
        is Map<*, *> -> 7
        else -> 8
    }

    fun compare(a: Any?, b: Any?): Int {
        val ra = rank(a)
        val rb = rank(b)
        if (ra != rb) return ra.compareTo(rb)
        // Strings are compared below by UTF-16 code units, while Firestore orders them by their
        // UTF-8 bytes, so the two can disagree for characters above U+FFFF set against characters
        // from U+E000 upward.
        return when (a) {
            is Boolean -> a.compareTo(b as Boolean)
            is Number -> {
                b as Number
                // Double.compareTo puts NaN after every other number, whereas Firestore orders NaN
                // before all other numbers.
                if (a is Long && b is Long) a.compareTo(b) else a.toDouble().compareTo(b.toDouble())
            }
            is Timestamp -> a.compareTo(b as Timestamp)
            is String -> a.compareTo(b as String)
            is DocumentReference -> a.path.compareTo((b as DocumentReference).path)
            is List<*> -> {
                b as List<*>
                for (i in 0 until minOf(a.size, b.size)) {
                    val c = compare(a[i], b[i])
                    if (c != 0) return c
                }
                a.size.compareTo(b.size)
            }
            is Map<*, *> -> {
                val ea = a.entries.sortedBy { it.key as String }
                val eb = (b as Map<*, *>).entries.sortedBy { it.key as String }
                for (i in 0 until minOf(ea.size, eb.size)) {
                    val ck = (ea[i].key as String).compareTo(eb[i].key as String)
                    if (ck != 0) return ck
                    val cv = compare(ea[i].value, eb[i].value)
                    if (cv != 0) return cv
                }
                ea.size.compareTo(eb.size)
            }
            else -> 0
        }
    }

    /** Equality as queries see it: numbers by value (1 == 1.0), lists and maps element-wise. */
    fun same(a: Any?, b: Any?): Boolean = when {
        a is Number && b is Number -> compare(a, b) == 0
        a is List<*> && b is List<*> -> a.size == b.size && a.indices.all { same(a[it], b[it]) }
        a is Map<*, *> && b is Map<*, *> -> a.keys == b.keys && a.keys.all { same(a[it], b[it]) }
        else -> a == b
    }

    private fun increment(old: Any?, value: FieldValue): Any =
        when (old) {
            is Long -> old + value.incrementBy
            is Number -> old.toDouble() + value.incrementBy
            else -> value.incrementBy
        }

    /** [new] with every FieldValue replaced by its result against [old] (the value it overwrites). */
    fun resolve(new: Any?, old: Any?): Any? = when (new) {
        is FieldValue -> increment(old, new)
        is Map<*, *> -> new.entries.associateTo(LinkedHashMap()) { (k, v) -> k as String to resolve(v, (old as? Map<*, *>)?.get(k)) }
        else -> new
    }

    @Suppress("UNCHECKED_CAST")
    fun resolve(new: Map<String, Any?>, old: Map<String, Any?>?): Map<String, Any?> =
        resolve(new as Any, old as Any?) as Map<String, Any?>

    /** SetOptions.merge(): the given fields replace the stored ones, nested maps are merged. */
    fun merge(old: Map<String, Any?>, new: Map<String, Any?>): Map<String, Any?> {
        val result = LinkedHashMap(old)
        for ((key, value) in new) {
            val previous = old[key]
            @Suppress("UNCHECKED_CAST")
            result[key] = if (value is Map<*, *> && value.isNotEmpty()) {
                merge(previous as? Map<String, Any?> ?: emptyMap(), value as Map<String, Any?>)
            } else {
                resolve(value, previous)
            }
        }
        return result
    }

    /** Sets the value at a dotted [path], creating (or replacing non-map) intermediate maps. */
    fun setPath(data: Map<String, Any?>, path: String, value: Any?): Map<String, Any?> {
        val head = path.substringBefore('.')
        val result = LinkedHashMap(data)
        if ('.' !in path) {
            result[head] = resolve(value, data[head])
        } else {
            @Suppress("UNCHECKED_CAST")
            val child = data[head] as? Map<String, Any?> ?: emptyMap()
            result[head] = setPath(child, path.substringAfter('.'), value)
        }
        return result
    }

    /** A deep read-only copy, so stored data cannot change behind the store's back. */
    fun freeze(value: Any?): Any? = when (value) {
        is Map<*, *> -> Collections.unmodifiableMap(value.entries.associateTo(LinkedHashMap()) { (k, v) -> k to freeze(v) })
        is List<*> -> Collections.unmodifiableList(value.map { freeze(it) })
        else -> value
    }

    @Suppress("UNCHECKED_CAST")
    fun freeze(data: Map<String, Any?>): Map<String, Any?> = freeze(data as Any) as Map<String, Any?>
}

internal object Mapper {

    // ---- objects -> stored values ----

    fun serialize(value: Any?): Any? = when (value) {
        // Firestore's own mapper throws for Short and Byte values, for arrays and for collections
        // that are not Lists, while this stub stores such numbers as Long and such arrays and
        // collections as lists.
        null, is String, is Boolean, is Long, is Double, is Timestamp, is FieldValue, is DocumentReference -> value
        is Int -> value.toLong()
        is Short -> value.toLong()
        is Byte -> value.toLong()
        is Float -> value.toDouble()
        is Number -> throw IllegalArgumentException("Unsupported number type: ${value.javaClass.name}")
        is Enum<*> -> value.name
        is Map<*, *> -> value.entries.associateTo(LinkedHashMap()) { (k, v) ->
            val key = k as? String ?: throw IllegalArgumentException("Map keys must be Strings, got $k")
            key to serialize(v)
        }
        is Collection<*> -> value.map { serialize(it) }
        is Array<*> -> value.map { serialize(it) }
        else -> serializeBean(value)
    }

    @Suppress("UNCHECKED_CAST")
    fun serializeDocument(data: Any): Map<String, Any?> =
        serialize(data) as? Map<String, Any?>
            ?: throw IllegalArgumentException("Invalid data. Data must be a Map or a custom object, but it was ${data.javaClass.name}")

    private fun serializeBean(bean: Any): Map<String, Any?> {
        val info = info(bean.javaClass)
        val result = LinkedHashMap<String, Any?>()
        for ((name, getter) in info.getters) {
            if (name !in info.documentIdProperties) result[name] = serialize(getter.invoke(bean))
        }
        for ((name, field) in info.publicFields) {
            if (name !in result && name !in info.documentIdProperties) result[name] = serialize(field.get(bean))
        }
        return result
    }

    // ---- stored values -> objects ----

    @Suppress("UNCHECKED_CAST")
    fun <T> toObject(data: Map<String, Any?>, clazz: Class<T>, documentId: String): T =
        if (clazz == Any::class.java || Map::class.java.isAssignableFrom(clazz)) convert(data, clazz, "") as T
        else toBean(data, clazz, documentId, "") as T

    private fun toBean(data: Map<*, *>, clazz: Class<*>, documentId: String?, path: String): Any {
        val info = info(clazz)
        val bean = info.newInstance()
        for ((k, value) in data) {
            val name = k as String
            val where = if (path.isEmpty()) name else "$path.$name"
            val setter = info.setters[name]
            if (setter != null) {
                val converted = convert(value, setter.genericParameterTypes[0], where)
                if (converted != null || !setter.parameterTypes[0].isPrimitive) setter.invoke(bean, converted)
                continue
            }
            // A stored key that names no property of the class is ignored.
            if (name !in info.properties) continue
            val field = info.fields[name] ?: continue
            val converted = convert(value, field.genericType, where)
            if (converted != null || !field.type.isPrimitive) field.set(bean, converted)
        }
        if (documentId != null) {
            // The document id is set only as a String here, whereas Firestore's mapper also fills
            // a @DocumentId property typed DocumentReference with the document's reference.
            for (field in info.documentIdFields) field.set(bean, documentId)
            for (setter in info.documentIdSetters) setter.invoke(bean, documentId)
        }
        return bean
    }

    private fun convert(value: Any?, type: Type, path: String): Any? {
        if (value == null) return null
        return when (type) {
            is ParameterizedType -> {
                val raw = type.rawType as Class<*>
                val args = type.actualTypeArguments
                when {
                    Iterable::class.java.isAssignableFrom(raw) -> {
                        val list = value as? List<*> ?: mismatch(value, type, path)
                        list.mapTo(ArrayList()) { convert(it, args[0], path) }
                    }
                    Map::class.java.isAssignableFrom(raw) -> {
                        val map = value as? Map<*, *> ?: mismatch(value, type, path)
                        map.entries.associateTo(LinkedHashMap()) { (k, v) -> k to convert(v, args[1], "$path.$k") }
                    }
                    else -> convert(value, raw, path)
                }
            }
            is WildcardType -> convert(value, type.upperBounds[0], path)
            is TypeVariable<*> -> plain(value)
            is Class<*> -> convertToClass(value, type, path)
            else -> mismatch(value, type, path)
        }
    }

    private fun convertToClass(value: Any, c: Class<*>, path: String): Any? {
        val number = value as? Number
        return when {
            c == String::class.java -> value as? String ?: mismatch(value, c, path)
            // toInt() silently wraps a stored Long outside the 32-bit range, where Firestore's
            // mapper throws a "Numeric value out of 32-bit integer range" error.
            c == Int::class.javaPrimitiveType || c == Int::class.javaObjectType -> (number ?: mismatch(value, c, path)).toInt()
            c == Long::class.javaPrimitiveType || c == Long::class.javaObjectType -> (number ?: mismatch(value, c, path)).toLong()
            c == Double::class.javaPrimitiveType || c == Double::class.javaObjectType -> (number ?: mismatch(value, c, path)).toDouble()
            c == Float::class.javaPrimitiveType || c == Float::class.javaObjectType -> (number ?: mismatch(value, c, path)).toFloat()
            // Conversion to Short and Byte is accepted here, whereas Firestore's mapper refuses to
            // deserialize to those types.
            c == Short::class.javaPrimitiveType || c == Short::class.javaObjectType -> (number ?: mismatch(value, c, path)).toShort()
            c == Byte::class.javaPrimitiveType || c == Byte::class.javaObjectType -> (number ?: mismatch(value, c, path)).toByte()
            c == Boolean::class.javaPrimitiveType || c == Boolean::class.javaObjectType -> value as? Boolean ?: mismatch(value, c, path)
            c == Number::class.java -> number ?: mismatch(value, c, path)
            // Only a Timestamp property accepts a stored Timestamp here, while Firestore's mapper
            // also converts one into a java.util.Date property.
            c == Timestamp::class.java -> value as? Timestamp ?: mismatch(value, c, path)
            c == DocumentReference::class.java -> value as? DocumentReference ?: mismatch(value, c, path)
            c.isEnum -> {
                val name = value as? String ?: mismatch(value, c, path)
                c.enumConstants.firstOrNull { (it as Enum<*>).name == name }
                    ?: throw RuntimeException("Could not find enum value of ${c.name} for value \"$name\" (field '$path')")
            }
            c == Any::class.java -> plain(value)
            Iterable::class.java.isAssignableFrom(c) -> ArrayList((value as? List<*> ?: mismatch(value, c, path)).map { plain(it) })
            Map::class.java.isAssignableFrom(c) -> (value as? Map<*, *> ?: mismatch(value, c, path)).entries.associateTo(LinkedHashMap()) { (k, v) -> k to plain(v) }
            value is Map<*, *> && !c.isArray && !c.isPrimitive && !c.isInterface -> toBean(value, c, null, path)
            else -> mismatch(value, c, path)
        }
    }

    /** A mutable copy of a stored value, for properties typed Any/Object or raw collections. */
    private fun plain(value: Any?): Any? = when (value) {
        is Map<*, *> -> value.entries.associateTo(LinkedHashMap()) { (k, v) -> k to plain(v) }
        is List<*> -> value.mapTo(ArrayList()) { plain(it) }
        else -> value
    }

    private fun mismatch(value: Any, type: Type, path: String): Nothing =
        throw RuntimeException("Could not deserialize object. Failed to convert a value of type ${value.javaClass.name} to ${type.typeName} (found in field '$path')")

    // ---- class inspection ----

    private class BeanInfo(val clazz: Class<*>) {
        /** Property name -> getter, sorted by name. */
        val getters = sortedMapOf<String, Method>()
        val setters = HashMap<String, Method>()
        val publicFields = sortedMapOf<String, Field>()
        /** Instance fields of the class and its superclasses by name (subclass first). */
        val fields = HashMap<String, Field>()
        val properties = HashSet<String>()
        val documentIdFields = ArrayList<Field>()
        val documentIdSetters = ArrayList<Method>()
        val documentIdProperties = HashSet<String>()
        private val noArgConstructor: Constructor<*>?
        private val defaultsConstructor: Constructor<*>?

        init {
            // Properties here are found by get, is and set names alone, with no check for
            // Firestore's @Exclude or @PropertyName annotations, which Firestore's mapper honors
            // to skip or rename a property.
            for (m in clazz.methods) {
                if (Modifier.isStatic(m.modifiers) || m.isBridge || m.isSynthetic || m.declaringClass == Any::class.java) continue
                val name = m.name
                if (m.parameterCount == 0 && m.returnType != Void.TYPE) {
                    val property = when {
                        name.startsWith("get") && name.length > 3 -> decapitalize(name.substring(3))
                        name.startsWith("is") && name.length > 2 &&
                            (m.returnType == Boolean::class.javaPrimitiveType || m.returnType == Boolean::class.javaObjectType) ->
                            decapitalize(name.substring(2))
                        else -> null
                    }
                    if (property != null) {
                        m.isAccessible = true
                        getters[property] = m
                        if (m.isAnnotationPresent(DocumentId::class.java)) documentIdProperties += property
                    }
                } else if (m.parameterCount == 1 && name.startsWith("set") && name.length > 3) {
                    val property = decapitalize(name.substring(3))
                    m.isAccessible = true
                    setters[property] = m
                    if (m.isAnnotationPresent(DocumentId::class.java)) {
                        documentIdProperties += property
                        documentIdSetters += m
                    }
                }
            }
            for (f in clazz.fields) {
                if (!Modifier.isStatic(f.modifiers) && !Modifier.isTransient(f.modifiers)) publicFields[f.name] = f
            }
            var c: Class<*>? = clazz
            while (c != null && c != Any::class.java) {
                for (f in c.declaredFields) {
                    if (Modifier.isStatic(f.modifiers) || Modifier.isTransient(f.modifiers) || f.isSynthetic) continue
                    if (f.name in fields) continue
                    f.isAccessible = true
                    fields[f.name] = f
                    if (f.isAnnotationPresent(DocumentId::class.java)) {
                        documentIdFields += f
                        documentIdProperties += f.name
                    }
                }
                c = c.superclass
            }
            properties += getters.keys
            properties += setters.keys
            properties += publicFields.keys
            noArgConstructor = clazz.declaredConstructors.firstOrNull { it.parameterCount == 0 }?.also { it.isAccessible = true }
            defaultsConstructor = clazz.declaredConstructors.firstOrNull {
                it.parameterCount > 0 && it.parameterTypes.last().name == "kotlin.jvm.internal.DefaultConstructorMarker"
            }?.also { it.isAccessible = true }
        }

        fun newInstance(): Any {
            // Firestore's mapper creates objects only through a no-argument constructor and throws
            // otherwise, but this stub also falls back to Kotlin's constructor for default
            // arguments below.
            noArgConstructor?.let { return it.newInstance() }
            // Kotlin's synthetic constructor for default arguments: (params..., masks..., marker).
            defaultsConstructor?.let { ctor ->
                val types = ctor.parameterTypes
                val total = types.size - 1
                val masks = (1..total).first { m -> (total - m + 31) / 32 == m }
                val params = total - masks
                val args = arrayOfNulls<Any>(types.size)
                for (i in 0 until params) args[i] = zeroOf(types[i])
                for (i in params until total) args[i] = -1
                return ctor.newInstance(*args)
            }
            throw RuntimeException("Class ${clazz.name} does not define a no-argument constructor.")
        }

        private fun zeroOf(type: Class<*>): Any? = when (type) {
            Boolean::class.javaPrimitiveType -> false
            Char::class.javaPrimitiveType -> 0.toChar()
            Byte::class.javaPrimitiveType -> 0.toByte()
            Short::class.javaPrimitiveType -> 0.toShort()
            Int::class.javaPrimitiveType -> 0
            Long::class.javaPrimitiveType -> 0L
            Float::class.javaPrimitiveType -> 0f
            Double::class.javaPrimitiveType -> 0.0
            else -> null
        }

        private fun decapitalize(s: String) = s.substring(0, 1).lowercase() + s.substring(1)
    }

    private val infos = ConcurrentHashMap<Class<*>, BeanInfo>()

    private fun info(clazz: Class<*>): BeanInfo = infos.getOrPut(clazz) { BeanInfo(clazz) }
}
