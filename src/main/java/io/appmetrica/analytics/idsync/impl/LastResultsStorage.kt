package io.appmetrica.analytics.idsync.impl

import io.appmetrica.analytics.modulesapi.internal.service.ModulePreferences
import java.util.concurrent.ConcurrentHashMap

/**
 * The last result per request type, kept in the host's storage under [key]. The stored set is
 * read back here, so results still count after a restart.
 */
class LastResultsStorage(@JvmField val preferences: ModulePreferences) {
    @JvmField val serializer: StoredResultSerializer = StoredResultSerializer()
    @JvmField val key: String = "id_sync_last_results"
    @JvmField val lastResults: MutableMap<String, StoredResult> = ConcurrentHashMap()

    init {
        val stored = preferences.getString(key, null)
        if (stored != null) {
            for (entry in serializer.deserialize(stored)) {
                lastResults[entry.type] = entry
            }
        }
    }
}
