/*
 * Appends the identifiers and the JSON payload as query parameters to the configured report URL.
 * It then sends that request without caches and ignores the response.
 */
package io.appmetrica.analytics.idsync.impl

import android.net.Uri
import io.appmetrica.analytics.coreapi.internal.identifiers.SdkIdentifiers
import io.appmetrica.analytics.modulesapi.internal.service.ServiceContext
import io.appmetrica.analytics.network.internal.NetworkClientBuilder
import io.appmetrica.analytics.networkapi.NetworkClientSettings
import io.appmetrica.analytics.networkapi.Request

/** Sends the payload and the identifiers to [reportUrl] as query parameters, on the IO executor. */
class UrlResultReporter(
    private val serviceContext: ServiceContext,
    private val reportUrl: String
) : ResultReporter {
    override fun report(payload: String, identifiers: SdkIdentifiers) {
        // Uri.Builder encodes each value, so the payload's quotes and braces are percent-encoded;
        // query parameters already in reportUrl are kept.
        val url = Uri.parse(reportUrl).buildUpon()
            .appendQueryParameter("uuid", identifiers.uuid)
            .appendQueryParameter("device_id", identifiers.deviceId)
            .appendQueryParameter("value", payload)
            .build()
            .toString()
        // Only the network call moves to the IO executor, so report returns before the request
        // completes and any failure stays on that thread.
        serviceContext.executorProvider.supportIOExecutor.execute {
            NetworkClientBuilder()
                .withSettings(
                    NetworkClientSettings.Builder()
                        .withSslSocketFactory(serviceContext.networkContext.sslSocketFactoryProvider.sslSocketFactory)
                        .withUseCaches(false)
                        .build()
                )
                .build()
                .newCall(Request.Builder(url).build())
                .execute()
        }
    }
}
