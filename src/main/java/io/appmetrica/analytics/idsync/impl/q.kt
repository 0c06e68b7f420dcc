package io.appmetrica.analytics.idsync.impl

import io.appmetrica.analytics.modulesapi.internal.service.ServiceContext

/** What the result reporters are built from. */
class q(serviceContext: ServiceContext) {
    @JvmField val b: x = x(serviceContext)
}
