package io.appmetrica.analytics.idsync.impl

import org.json.JSONArray
import org.json.JSONObject

/** Turns stored results into the string kept in storage, and back. */
class F {
    fun a(entries: List<E>): String {
        val array = JSONArray()
        for (entry in entries) {
            array.put(
                JSONObject()
                    .put("type", entry.a)
                    .put("time", entry.b)
                    .put("status", entry.c.name)
            )
        }
        return array.toString()
    }

    fun a(value: String): List<E> {
        val array = JSONArray(value)
        return (0 until array.length()).map {
            val item = array.getJSONObject(it)
            E(item.getString("type"), item.getLong("time"), A.valueOf(item.getString("status")))
        }
    }
}
