package io.appmetrica.analytics.idsync.impl

import io.appmetrica.analytics.modulesapi.internal.service.ServiceContext

/** What the result reporters are built from. */
class ResultReporting(serviceContext: ServiceContext) {
    @JvmField val reporterSource: ServiceContextHolder = ServiceContextHolder(serviceContext)
}
