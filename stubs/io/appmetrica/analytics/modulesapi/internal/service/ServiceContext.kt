// Stand-in for the analytics service's module API (the host program that loads the id-sync
// module; not served at the version the module uses): what the host hands a module, written from
// the module's calls.
package io.appmetrica.analytics.modulesapi.internal.service

import android.content.Context
import java.util.concurrent.Executor
import javax.net.ssl.SSLSocketFactory

interface ServiceContext {
    val context: Context
    val networkContext: NetworkContext
    val executorProvider: ExecutorProvider
    val selfReporter: SelfReporter
}

interface NetworkContext {
    val sslSocketFactoryProvider: SslSocketFactoryProvider
}

interface SslSocketFactoryProvider {
    val sslSocketFactory: SSLSocketFactory?
}

interface ExecutorProvider {
    val moduleExecutor: Executor
    val supportIOExecutor: Executor
}

/** The host's own event reporter. */
interface SelfReporter {
    fun reportEvent(eventName: String, eventValue: String)
}

/** The key-value storage the host gives a module. */
interface ModulePreferences {
    fun putString(key: String, value: String?)
    fun getString(key: String, fallback: String?): String?
}
