/*
 * Lets Gson convert enums that have an Int field named "value" to and from that integer. create
 * returns null for any other type, so Gson keeps its default handling for those. For a matching
 * enum it builds a value-to-constant map once and returns an adapter that writes the field and
 * reads by map lookup.
 */
package io.trtc.tuikit.atomicxcore.engine

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

object IntEnumTypeAdapterFactory : TypeAdapterFactory {

    override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        val rawType = type.rawType
        if (!(rawType.isEnum)) return null

        // Check if this enum has an int field named "value"
        val valueField = try {
            rawType.getDeclaredField("value").apply { isAccessible = true }
        } catch (e: NoSuchFieldException) {
            return null
        }
        // Both primitive int and boxed Integer fields are accepted.
        if (valueField.type != Int::class.java && valueField.type != Int::class.javaObjectType) return null

        // Build value -> enum lookup map
        val constants = rawType.enumConstants ?: return null
        val valueToConstant = HashMap<Int, T>()
        for (constant in constants) {
            // Constants whose value is null are skipped, and a duplicate value keeps the later
            // constant.
            val v = valueField.get(constant) as? Int ?: continue
            @Suppress("UNCHECKED_CAST")
            valueToConstant[v] = constant as T
        }
        // Unknown integers decode to the first declared constant: reading 99 with no constant of
        // value 99 yields constants[0].
        @Suppress("UNCHECKED_CAST")
        val fallback = constants[0] as T

        return object : TypeAdapter<T>() {
            override fun write(out: JsonWriter, value: T?) {
                if (value == null) {
                    out.nullValue()
                } else {
                    out.value(valueField.get(value) as Number?)
                }
            }

            override fun read(reader: JsonReader): T? {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull()
                    return null
                }
                val intValue = reader.nextInt()
                return valueToConstant[intValue] ?: fallback
            }
        }
    }
}
