/*
 * Gson adapter that reads an Int from a JSON number or a JSON string. It returns null instead of
 * failing for JSON null, an empty string, the text "null", or anything that is not a whole number
 * in Int range.
 */
package com.example.papagatescreen.network.adapter

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * Int类型适配器，当字段为null、空字符串或无法解析时返回null
 */
class IntTypeAdapter : TypeAdapter<Int>() {
    override fun write(out: JsonWriter, value: Int?) {
        if (value == null) {
            out.nullValue()
        } else {
            out.value(value)
        }
    }

    override fun read(`in`: JsonReader): Int? {
        if (`in`.peek() == JsonToken.NULL) {
            `in`.nextNull()
            return null
        }
        // nextString also accepts number tokens, so both 5 and "5" give 5, while "5.0" fails toInt
        // and gives null.
        val strValue = `in`.nextString()
        if (strValue.isEmpty() || strValue == "null") {
            return null
        }
        return try {
            strValue.toInt()
        } catch (e: NumberFormatException) {
            null
        }
    }
}
