/*
 * Turns a RequestResult into the JSON string that both reporters send, decoding the body as UTF-8.
 */
package io.appmetrica.analytics.idsync.impl

import org.json.JSONObject

/** A result as the payload that is reported. */
object ResultPayload {
    /**
     * Missing headers become an empty object; with org.json, a null url or body removes its key
     * instead of writing null.
     */
    @JvmStatic
    fun from(result: RequestResult): String = JSONObject()
        .put("type", result.type)
        .put("completed", result.isCompleted)
        .put("url", result.url)
        .put("valid", result.isValidResponse)
        .put("code", result.responseCode)
        .put("body", result.responseBody?.toString(Charsets.UTF_8))
        .put("headers", JSONObject(result.responseHeaders ?: emptyMap<String, List<String>>()))
        .toString()
}
