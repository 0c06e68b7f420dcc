package io.appmetrica.analytics.idsync.internal.model

/**
 * One id-sync request: where it goes, which response codes count as valid, how long to wait
 * before sending it again, and how its result is reported.
 */
data class RequestConfig(
    val type: String,
    val url: String,
    val headers: Map<String, List<String>>,
    val validResponseCodes: List<Int>,
    val resendIntervalForValidResponse: Long,
    val resendIntervalForInvalidResponse: Long,
    val preconditions: Preconditions,
    val reportEventEnabled: Boolean,
    val reportUrl: String?
)

data class Preconditions(val networkType: NetworkType)
