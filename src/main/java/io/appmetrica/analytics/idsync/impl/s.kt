package io.appmetrica.analytics.idsync.impl

import io.appmetrica.analytics.coreapi.internal.identifiers.SdkIdentifiers

/** Reports a result's payload together with the SDK identifiers. */
interface s {
    fun a(payload: String, identifiers: SdkIdentifiers)
}
