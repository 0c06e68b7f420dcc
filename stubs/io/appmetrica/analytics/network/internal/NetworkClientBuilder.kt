// Stand-in for the analytics service's network library (not served at the version the id-sync
// module uses): a client that runs a request over HttpURLConnection with its settings.
package io.appmetrica.analytics.network.internal

import io.appmetrica.analytics.networkapi.NetworkClientSettings
import io.appmetrica.analytics.networkapi.Request
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection

class NetworkClientBuilder {
    private var settings = NetworkClientSettings.Builder().build()

    fun withSettings(settings: NetworkClientSettings): NetworkClientBuilder = apply { this.settings = settings }

    fun build(): NetworkClient = NetworkClient(settings)
}

class NetworkClient(private val settings: NetworkClientSettings) {
    fun newCall(request: Request): Call = Call(settings, request)
}

/** isCompleted is false when no response came; the other fields are then empty. */
class Response(
    val isCompleted: Boolean,
    val url: String?,
    val code: Int,
    val responseData: ByteArray,
    val headers: Map<String, List<String>>
)

class Call(private val settings: NetworkClientSettings, private val request: Request) {

    fun execute(): Response {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(request.url).openConnection() as HttpURLConnection
            if (connection is HttpsURLConnection && settings.sslSocketFactory != null) {
                connection.sslSocketFactory = settings.sslSocketFactory
            }
            connection.useCaches = settings.useCaches
            connection.instanceFollowRedirects = settings.instanceFollowRedirects
            for ((name, value) in request.headers) {
                connection.setRequestProperty(name, value)
            }
            val code = connection.responseCode
            val body = (if (code >= 400) connection.errorStream else connection.inputStream)
                ?.use { it.readNBytes(settings.maxResponseSize) } ?: ByteArray(0)
            val headers = connection.headerFields.entries
                .filter { it.key != null }
                .associate { it.key to it.value }
            Response(true, connection.url.toString(), code, body, headers)
        } catch (e: IOException) {
            Response(false, null, 0, ByteArray(0), emptyMap())
        } finally {
            connection?.disconnect()
        }
    }
}
