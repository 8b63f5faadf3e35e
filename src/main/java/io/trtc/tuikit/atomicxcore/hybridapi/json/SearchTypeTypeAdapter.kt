/*
 * Converts SearchType to and from JSON for Gson. It always writes the constant's numeric value. It
 * reads several shapes: a number, an object with a "value" field, a numeric string, or a name. Any
 * token it does not recognise is skipped and read as null, so the surrounding document still
 * parses.
 */
package io.trtc.tuikit.atomicxcore.hybridapi.json

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

import io.trtc.tuikit.atomicxcore.api.search.SearchType

class SearchTypeTypeAdapter : TypeAdapter<SearchType>() {

    override fun write(writer: JsonWriter, value: SearchType?) {
        if (value == null) {
            writer.nullValue()
        } else {
            // Writes the bare number, which the NUMBER branch of read turns back into the same
            // constant.
            writer.value(value.value)
        }
    }

    override fun read(reader: JsonReader): SearchType? {
        return when (reader.peek()) {
            JsonToken.NULL -> {
                reader.nextNull()
                null
            }
            JsonToken.NUMBER -> {
                val value = reader.nextInt()
                SearchType.parse(value)
            }
            JsonToken.BEGIN_OBJECT -> {
                reader.beginObject()
                var value: Int? = null
                while (reader.hasNext()) {
                    // If "value" appears more than once, the last one wins. A non-number,
                    // non-string value resets it to null, so an earlier good value is lost.
                    if (reader.nextName() == "value") {
                        when (reader.peek()) {
                            JsonToken.NUMBER -> value = reader.nextInt()
                            JsonToken.STRING -> value = reader.nextString().toIntOrNull()
                            else -> {
                                reader.skipValue()
                                value = null
                            }
                        }
                    } else {
                        reader.skipValue()
                    }
                }
                reader.endObject()
                // An object with no usable "value" field yields null rather than throwing.
                value?.let { SearchType.parse(it) }
            }
            JsonToken.STRING -> {
                parseSearchTypeString(reader.nextString())
            }
            else -> {
                // Skipping consumes the whole array or boolean, so the reader stays positioned for
                // the next field.
                reader.skipValue()
                null
            }
        }
    }

    private fun parseSearchTypeString(value: String): SearchType? {
        // A numeric string is tried first. If SearchType.parse rejects the number, the text falls
        // through to name matching below.
        value.toIntOrNull()?.let { SearchType.parse(it) }?.let {
            return it
        }
        // First matches the constant name exactly, ignoring case. Failing that, it matches the
        // name with underscores removed, so underscored names also accept the joined-up spelling.
        return SearchType.entries.firstOrNull { it.name.equals(value, ignoreCase = true) }
            ?: SearchType.entries.firstOrNull { it.name.replace("_", "").equals(value, ignoreCase = true) }
    }
}
