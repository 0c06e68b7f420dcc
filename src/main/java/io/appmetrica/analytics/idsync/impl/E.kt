package io.appmetrica.analytics.idsync.impl

/** The last result stored for a request type: when it came and its status. */
class E(
    @JvmField val a: String,
    @JvmField val b: Long,
    @JvmField val c: A
)
