package io.appmetrica.analytics.idsync.internal.model

/** The network a request may be sent on: CELL only over a cellular network, ALL over any. */
enum class NetworkType {
    CELL,
    ALL,
}
