package io.appmetrica.analytics.idsync.impl

import io.appmetrica.analytics.coreapi.internal.identifiers.SdkIdentifiers

/** Reports a result's payload together with the SDK identifiers. */
interface ResultReporter {
    fun report(payload: String, identifiers: SdkIdentifiers)
}
