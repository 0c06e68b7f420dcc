/*
 * Decides when an id-sync HTTP request of a given type is due, sends it, saves the outcome and
 * passes it on to reporters. sendIfDue compares the stored last result for config.type against a
 * resend interval that depends on whether that result succeeded. It then checks a network
 * precondition on the IO executor, makes the request, and hands a RequestResult to the sender's
 * result handler. onResult runs on the module executor: for completed results it updates
 * storage.lastResults, writes them to preferences, and reports to the event reporter, the URL
 * reporter, or both, as config allows. sdkIdentifiers can be replaced at any time through
 * updateIdentifiers.
 */
package io.appmetrica.analytics.idsync.impl

import android.text.TextUtils
import io.appmetrica.analytics.coreapi.internal.identifiers.SdkIdentifiers
import io.appmetrica.analytics.coreutils.internal.time.SystemTimeProvider
import io.appmetrica.analytics.idsync.internal.model.NetworkType
import io.appmetrica.analytics.idsync.internal.model.RequestConfig
import io.appmetrica.analytics.modulesapi.internal.service.ServiceContext
import io.appmetrica.analytics.network.internal.NetworkClientBuilder
import io.appmetrica.analytics.networkapi.NetworkClientSettings
import io.appmetrica.analytics.networkapi.Request

class IdSyncRequestController(
    @JvmField val serviceContext: ServiceContext,
    @JvmField val storage: LastResultsStorage,
    @JvmField var sdkIdentifiers: SdkIdentifiers
) {
    /**
     * The same clock stamps stored results and checks whether a request is due, so both times are
     * comparable.
     */
    @JvmField val timeProvider: SystemTimeProvider = SystemTimeProvider()
    /**
     * Supplies the SSL socket factory for requests and the result handler that receives each
     * RequestResult.
     */
    @JvmField val sender: RequestSender = RequestSender(
        serviceContext.networkContext.sslSocketFactoryProvider,
        this
    )
    /**
     * In this class, used only to build the cellular network precondition.
     */
    @JvmField val networkSource: ServiceContextHolder = ServiceContextHolder(serviceContext)
    @JvmField val reporting: ResultReporting = ResultReporting(serviceContext)

    /**
     * Results that are not completed are neither stored nor reported. They leave the previous
     * entry in place, so the resend timer is not reset.
     */
    fun onResult(result: RequestResult, config: RequestConfig) {
        serviceContext.executorProvider.moduleExecutor.execute {
            if (result.isCompleted) {
                // Store the time and status of the last result for this request type
                val entry = StoredResult(
                    result.type,
                    timeProvider.currentTimeMillis(),
                    if (result.isValidResponse) ResultStatus.SUCCESS else ResultStatus.FAILURE
                )
                // put replaces any earlier entry for the same type. The whole map is then
                // serialized again, not just the new entry.
                storage.lastResults.put(result.type, entry)
                storage.preferences.putString(
                    storage.key,
                    storage.serializer.serialize(storage.lastResults.values.toList())
                )

                // Read when the task runs, so a later updateIdentifiers call affects pending
                // reports.
                val identifiers = sdkIdentifiers
                val payload = ResultPayload.from(result)
                val reporters = ArrayList<ResultReporter>()
                // There may be zero, one or two reporters. With neither enabled, the result is
                // still stored but not reported.
                if (config.reportEventEnabled) {
                    reporters.add(EventResultReporter(reporting.reporterSource.serviceContext))
                }
                val reportUrl = config.reportUrl
                if (!reportUrl.isNullOrBlank()) {
                    reporters.add(
                        UrlResultReporter(reporting.reporterSource.serviceContext, reportUrl)
                    )
                }
                for (reporter in reporters) {
                    reporter.report(payload, identifiers)
                }
            }
        }
    }

    fun sendIfDue(config: RequestConfig) {
        // A config with an empty type or url, or with no valid response codes, is skipped without
        // any request.
        if (!TextUtils.isEmpty(config.type)
            && !TextUtils.isEmpty(config.url)
            && config.validResponseCodes.isNotEmpty()
        ) {
            // With no stored entry for this type, the request is sent at once.
            val entry = storage.lastResults.get(config.type)
            if (entry != null) {
                val currentTime = timeProvider.currentTimeMillis()
                // Resend interval depends on the status of the last stored result
                val interval = when (entry.status) {
                    ResultStatus.SUCCESS -> config.resendIntervalForValidResponse
                    ResultStatus.FAILURE -> config.resendIntervalForInvalidResponse
                }
                // Example: a SUCCESS stored at 1000 ms with resendIntervalForValidResponse 3600000
                // and a current time of 500000 gives 499000 < 3600000, so nothing is sent.
                if (currentTime - entry.time < interval) {
                    return
                }
            }
            serviceContext.executorProvider.supportIOExecutor.execute {
                // Only CELL gets a real check; every other network type is always satisfied.
                val condition: Precondition = when (config.preconditions.networkType) {
                    NetworkType.CELL -> CellularNetworkPrecondition(networkSource.serviceContext)
                    else -> AlwaysSatisfiedPrecondition()
                }
                // If the precondition fails, nothing is sent or stored, so the next sendIfDue call
                // can try again without waiting.
                if (condition.isSatisfied()) {
                    val builder = Request.Builder(config.url)
                    for ((key, values) in config.headers) {
                        // Several values for one header are joined into one value; for example,
                        // ["a", "b"] becomes "a, b".
                        builder.addHeader(key, values.joinToString(", "))
                    }
                    val request = builder.build()
                    // A new client is built for each request, with caches off, redirects followed,
                    // and a maximum response size of 102400.
                    val response = NetworkClientBuilder()
                        .withSettings(
                            NetworkClientSettings.Builder()
                                .withSslSocketFactory(
                                    sender.sslSocketFactoryProvider.sslSocketFactory
                                )
                                .withUseCaches(false)
                                .withInstanceFollowRedirects(true)
                                .withMaxResponseSize(102400)
                                .build()
                        )
                        .build()
                        .newCall(request)
                        .execute()
                    // A response is valid only if its code is in validResponseCodes. For example,
                    // with codes {200}, a 204 is stored as FAILURE and the invalid-response
                    // interval then applies.
                    sender.resultHandler.onResult(
                        RequestResult(
                            config.type,
                            response.isCompleted,
                            response.url,
                            config.validResponseCodes.contains(response.code),
                            response.code,
                            response.responseData,
                            response.headers
                        ),
                        config
                    )
                }
            }
        }
    }

    fun identifiers(): SdkIdentifiers {
        return sdkIdentifiers
    }

    /**
     * Later reports use the new identifiers, and identifiers() returns the value set last.
     */
    fun updateIdentifiers(sdkIdentifiers: SdkIdentifiers) {
        this.sdkIdentifiers = sdkIdentifiers
    }
}
