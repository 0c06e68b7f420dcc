package io.appmetrica.analytics.idsync.impl

import io.appmetrica.analytics.modulesapi.internal.service.ModulePreferences
import java.util.concurrent.ConcurrentHashMap

/**
 * The last result per request type, kept in the host's storage under [c]. The stored set is read
 * back here, so results still count after a restart.
 */
class G(@JvmField val a: ModulePreferences) {
    @JvmField val b: F = F()
    @JvmField val c: String = "id_sync_last_results"
    @JvmField val d: MutableMap<String, E> = ConcurrentHashMap()

    init {
        val stored = a.getString(c, null)
        if (stored != null) {
            for (entry in b.a(stored)) {
                d[entry.a] = entry
            }
        }
    }
}
