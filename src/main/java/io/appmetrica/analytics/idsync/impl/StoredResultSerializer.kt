/*
 * Converts the last result of each type to a JSON array string for preferences, and back.
 * LastResultsStorage reads it when it is built, and IdSyncRequestController writes it after each
 * completed result.
 */
package io.appmetrica.analytics.idsync.impl

import org.json.JSONArray
import org.json.JSONObject

/** Turns stored results into the string kept in storage, and back. */
class StoredResultSerializer {
    fun serialize(entries: List<StoredResult>): String {
        val array = JSONArray()
        for (entry in entries) {
            array.put(
                JSONObject()
                    .put("type", entry.type)
                    .put("time", entry.time)
                    .put("status", entry.status.name)
            )
        }
        return array.toString()
    }

    /**
     * Status is read back by enum name, so an unknown name or a missing field throws rather than
     * skipping that entry.
     */
    fun deserialize(value: String): List<StoredResult> {
        val array = JSONArray(value)
        return (0 until array.length()).map {
            val item = array.getJSONObject(it)
            StoredResult(
                item.getString("type"),
                item.getLong("time"),
                ResultStatus.valueOf(item.getString("status"))
            )
        }
    }
}
