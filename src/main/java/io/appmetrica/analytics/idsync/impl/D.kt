package io.appmetrica.analytics.idsync.impl

/**
 * A request's result: its type, whether a response came, the final URL, whether the response
 * code is one of the valid ones, the code, the body and the headers.
 */
class D(
    @JvmField val a: String,
    @JvmField val b: Boolean,
    @JvmField val c: String?,
    @JvmField val d: Boolean,
    @JvmField val e: Int,
    @JvmField val f: ByteArray?,
    @JvmField val g: Map<String, List<String>>?
)
