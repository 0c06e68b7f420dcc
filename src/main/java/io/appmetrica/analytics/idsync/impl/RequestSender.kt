package io.appmetrica.analytics.idsync.impl

import io.appmetrica.analytics.modulesapi.internal.service.SslSocketFactoryProvider

/**
 * The sender's parts: the host's SSL socket factories and the [IdSyncRequestController] that
 * takes each result.
 */
class RequestSender(
    @JvmField val sslSocketFactoryProvider: SslSocketFactoryProvider,
    @JvmField val resultHandler: IdSyncRequestController
)
