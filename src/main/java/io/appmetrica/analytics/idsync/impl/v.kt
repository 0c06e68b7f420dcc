package io.appmetrica.analytics.idsync.impl

import org.json.JSONObject

/** A result as the payload that is reported. */
object v {
    @JvmStatic
    fun a(result: D): String = JSONObject()
        .put("type", result.a)
        .put("completed", result.b)
        .put("url", result.c)
        .put("valid", result.d)
        .put("code", result.e)
        .put("body", result.f?.toString(Charsets.UTF_8))
        .put("headers", JSONObject(result.g ?: emptyMap<String, List<String>>()))
        .toString()
}
