package io.appmetrica.analytics.idsync.impl

/** No precondition: always holds. */
class AlwaysSatisfiedPrecondition : Precondition {
    override fun isSatisfied(): Boolean = true
}
