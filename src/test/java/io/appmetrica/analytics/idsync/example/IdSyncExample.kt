/*
 * Runs one id-sync request end to end against a local HTTP server, with one host object answering
 * everything the module asks of its service. The host returns itself from each sub-context getter,
 * so the module's preference writes and reported events all land in the host's two collections.
 * The server logs each request's URI and X-Sync header values and answers with a code that can be
 * changed between calls. The config points both the sync URL and the report URL at that server,
 * and the test prints what the server, the storage and the reporter saw.
 */
package io.appmetrica.analytics.idsync.example

import android.content.Context
import com.sun.net.httpserver.HttpServer
import io.appmetrica.analytics.coreapi.internal.identifiers.SdkIdentifiers
import io.appmetrica.analytics.idsync.impl.IdSyncRequestController
import io.appmetrica.analytics.idsync.impl.LastResultsStorage
import io.appmetrica.analytics.idsync.internal.model.NetworkType
import io.appmetrica.analytics.idsync.internal.model.Preconditions
import io.appmetrica.analytics.idsync.internal.model.RequestConfig
import io.appmetrica.analytics.modulesapi.internal.service.ExecutorProvider
import io.appmetrica.analytics.modulesapi.internal.service.ModulePreferences
import io.appmetrica.analytics.modulesapi.internal.service.NetworkContext
import io.appmetrica.analytics.modulesapi.internal.service.SelfReporter
import io.appmetrica.analytics.modulesapi.internal.service.ServiceContext
import io.appmetrica.analytics.modulesapi.internal.service.SslSocketFactoryProvider
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executor
import javax.net.ssl.SSLSocketFactory
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The host's part for the id-sync module: its context, plain executors that run each task at
 * once, an in-memory storage, and a reporter that keeps the events it is given.
 */
class ExampleHost(override val context: Context) :
    ServiceContext, NetworkContext, SslSocketFactoryProvider, ExecutorProvider, SelfReporter, ModulePreferences {

    /**
     * Backs getString and putString, and is shared by every LastResultsStorage built over this
     * host, which is how IdSyncTest reads results back through a new storage.
     */
    val stored = HashMap<String, String?>()
    /**
     * Each entry is the event name and value joined by one space; IdSyncTest strips the leading
     * "id_sync " to parse the JSON value.
     */
    val events = mutableListOf<String>()

    /**
     * These getters return this host itself, so every context the module reaches is the same
     * object with the same state.
     */
    override val networkContext: NetworkContext get() = this
    override val executorProvider: ExecutorProvider get() = this
    override val selfReporter: SelfReporter get() = this
    override val sslSocketFactoryProvider: SslSocketFactoryProvider get() = this
    /**
     * No factory is offered; the example URLs are plain http, so none is needed for them.
     */
    override val sslSocketFactory: SSLSocketFactory? = null
    /**
     * Runs each task on the calling thread before execute returns, so work handed to this executor
     * is finished by the time the caller goes on, and the results can be read right after
     * sendIfDue.
     */
    override val moduleExecutor = Executor { it.run() }
    override val supportIOExecutor = Executor { it.run() }

    override fun reportEvent(eventName: String, eventValue: String) {
        events.add("$eventName $eventValue")
    }

    override fun putString(key: String, value: String?) {
        stored[key] = value
    }

    /**
     * A missing key and a key stored as null both give fallback: after putString("k", null),
     * getString("k", "x") returns "x".
     */
    override fun getString(key: String, fallback: String?): String? = stored[key] ?: fallback
}

/** A server on loopback that answers each path with [code] and keeps what it was asked. */
class ExampleServer(var code: Int = 200) : AutoCloseable {
    /**
     * Each entry is the request URI, a space, then the X-Sync header values joined by "|";
     * IdSyncTest expects "/sync a, b", so the two configured values arrive as one header value.
     */
    val requests = mutableListOf<String>()
    /**
     * Port 0 lets the system pick a free port, read back through url(); binding to loopback keeps
     * the server off other interfaces.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // The "/" context matches every path, so /sync, /report and any query all reach this one
        // handler.
        createContext("/") { exchange ->
            requests.add("${exchange.requestURI} ${exchange.requestHeaders["X-Sync"].orEmpty().joinToString("|")}")
            // code is read on each request, so a test can change it between calls; the length 2
            // must match the two bytes of "ok" written below.
            exchange.sendResponseHeaders(code, 2)
            exchange.responseBody.use { it.write("ok".toByteArray()) }
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    /**
     * Stops at once; later requests to url() fail to connect, which IdSyncTest uses for a request
     * that gets no response.
     */
    override fun close() = server.stop(0)
}

/** One request to [server] whose result is reported as an event and to the server. */
fun exampleConfig(server: ExampleServer) = RequestConfig(
    type = "example",
    url = server.url("/sync"),
    headers = mapOf("X-Sync" to listOf("a", "b")),
    validResponseCodes = listOf(200),
    resendIntervalForValidResponse = 3_600_000,
    resendIntervalForInvalidResponse = 60_000,
    preconditions = Preconditions(NetworkType.ALL),
    reportEventEnabled = true,
    reportUrl = server.url("/report"),
)

/** Run by the README's example command: one id-sync request, its stored result and its reports. */
@RunWith(RobolectricTestRunner::class)
class IdSyncExample {
    @Test
    fun run() {
        // use closes the server even when a step inside throws.
        ExampleServer().use { server ->
            val host = ExampleHost(RuntimeEnvironment.getApplication())
            val module = IdSyncRequestController(host, LastResultsStorage(host), SdkIdentifiers("example-uuid", "example-device"))
            // With the host's direct executors, the printed server log, storage and events below
            // already include this call's effects.
            module.sendIfDue(exampleConfig(server))
            println("Server was asked: ${server.requests}")
            println("Stored: ${host.stored}")
            println("Reported events: ${host.events}")
        }
    }
}
