package io.appmetrica.analytics.idsync.impl

/** A precondition that must hold for a request to be sent. */
interface Precondition {
    fun isSatisfied(): Boolean
}
