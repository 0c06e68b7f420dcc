package io.appmetrica.analytics.idsync.impl

/** Status of a stored request result. */
enum class ResultStatus {
    SUCCESS,
    FAILURE,
}
