// Stand-in for the analytics service's core utils (the host program; not served at the version
// the id-sync module uses): the wall clock.
package io.appmetrica.analytics.coreutils.internal.time

open class SystemTimeProvider {
    open fun currentTimeMillis(): Long = System.currentTimeMillis()
}
