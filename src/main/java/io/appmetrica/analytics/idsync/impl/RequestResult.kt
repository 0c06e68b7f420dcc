package io.appmetrica.analytics.idsync.impl

/**
 * A request's result: its type, whether a response came, the final URL, whether the response
 * code is one of the valid ones, the code, the body and the headers.
 */
class RequestResult(
    @JvmField val type: String,
    @JvmField val isCompleted: Boolean,
    @JvmField val url: String?,
    @JvmField val isValidResponse: Boolean,
    @JvmField val responseCode: Int,
    @JvmField val responseBody: ByteArray?,
    @JvmField val responseHeaders: Map<String, List<String>>?
)
