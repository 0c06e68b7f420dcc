package io.appmetrica.analytics.idsync.impl

/** The last result stored for a request type: when it came and its status. */
class StoredResult(
    @JvmField val type: String,
    @JvmField val time: Long,
    @JvmField val status: ResultStatus
)
