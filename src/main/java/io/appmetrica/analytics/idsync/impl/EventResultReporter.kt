/*
 * Builds one JSON object from the SDK identifiers and the result payload, then reports it as an
 * id_sync event through the host's self reporter.
 */
package io.appmetrica.analytics.idsync.impl

import io.appmetrica.analytics.coreapi.internal.identifiers.SdkIdentifiers
import io.appmetrica.analytics.modulesapi.internal.service.ServiceContext
import org.json.JSONObject

/** Reports the payload as an event through the host's own reporter. */
class EventResultReporter(private val serviceContext: ServiceContext) : ResultReporter {
    override fun report(payload: String, identifiers: SdkIdentifiers) {
        // The payload is parsed back into a JSON object so it nests as an object; a payload that
        // isn't valid JSON makes this throw.
        val value = JSONObject()
            .put("uuid", identifiers.uuid)
            .put("device_id", identifiers.deviceId)
            .put("value", JSONObject(payload))
        serviceContext.selfReporter.reportEvent("id_sync", value.toString())
    }
}
