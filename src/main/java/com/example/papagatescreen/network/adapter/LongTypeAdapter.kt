/*
 * Gson adapter that reads a Long from a JSON number or a JSON string. It returns null instead of
 * failing for JSON null, an empty string, the text "null", or anything that is not a whole number
 * in Long range.
 */
package com.example.papagatescreen.network.adapter

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * Long类型适配器，当字段为null、空字符串或无法解析时返回null
 */
class LongTypeAdapter : TypeAdapter<Long>() {
    override fun write(out: JsonWriter, value: Long?) {
        if (value == null) {
            out.nullValue()
        } else {
            out.value(value)
        }
    }

    override fun read(`in`: JsonReader): Long? {
        if (`in`.peek() == JsonToken.NULL) {
            `in`.nextNull()
            return null
        }
        // nextString also accepts number tokens, so 42 and "42" both give 42L, while "12.5" fails
        // toLong and gives null.
        val strValue = `in`.nextString()
        if (strValue.isEmpty() || strValue == "null") {
            return null
        }
        return try {
            strValue.toLong()
        } catch (e: NumberFormatException) {
            null
        }
    }
}
