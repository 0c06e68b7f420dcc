package io.appmetrica.analytics.idsync.impl

/** No precondition: always holds. */
class a_2 : y {
    override fun a(): Boolean = true
}
