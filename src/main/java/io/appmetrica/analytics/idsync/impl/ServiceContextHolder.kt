package io.appmetrica.analytics.idsync.impl

import io.appmetrica.analytics.modulesapi.internal.service.ServiceContext

/** The host's context, as the network precondition and the reporters read it. */
class ServiceContextHolder(@JvmField val serviceContext: ServiceContext)
