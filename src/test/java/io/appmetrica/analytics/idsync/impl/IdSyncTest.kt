/*
 * Checks the id-sync controller's rules for sending, storing, reporting and resending against the
 * example host and server. Each test calls sendIfDue with variants of one config, then inspects
 * the server's request log, the host's preferences and its event list. Results are read back
 * through a new LastResultsStorage on the same host, so they show only what went through the
 * host's preferences.
 */
package io.appmetrica.analytics.idsync.impl

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import io.appmetrica.analytics.coreapi.internal.identifiers.SdkIdentifiers
import io.appmetrica.analytics.idsync.example.ExampleHost
import io.appmetrica.analytics.idsync.example.ExampleServer
import io.appmetrica.analytics.idsync.example.exampleConfig
import io.appmetrica.analytics.idsync.internal.model.NetworkType
import io.appmetrica.analytics.idsync.internal.model.Preconditions
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class IdSyncTest {

    private val server = ExampleServer()
    private val host = ExampleHost(RuntimeEnvironment.getApplication())
    private val identifiers = SdkIdentifiers("uuid-1", "device-1")
    /**
     * JUnit makes a new instance per test, so each test gets its own server, empty host storage
     * and controller.
     */
    private val module = IdSyncRequestController(host, LastResultsStorage(host), identifiers)
    /**
     * With the invalid-response interval at 0, a failed result never holds back the next call,
     * while a success still waits 3_600_000 ms.
     */
    private val config = exampleConfig(server).copy(resendIntervalForInvalidResponse = 0)

    @After
    fun tearDown() {
        server.close()
    }

    @Test
    fun aDueRequestIsSentStoredAndReported() {
        module.sendIfDue(config)
        assertEquals("/sync a, b", server.requests[0])
        assertEquals(ResultStatus.SUCCESS, LastResultsStorage(host).lastResults["example"]?.status)
        val event = JSONObject(host.events.single().removePrefix("id_sync "))
        assertEquals("uuid-1", event.getString("uuid"))
        assertEquals(200, event.getJSONObject("value").getInt("code"))
        // requests[1] is the report sent after the sync request, carrying both identifiers as
        // query parameters.
        assertTrue(server.requests[1].startsWith("/report?uuid=uuid-1&device_id=device-1&value="))

        // The server answers 200, which is not in listOf(204), so the result is FAILURE; with
        // reporting off, only this one sync request is added (3 in all) and no event.
        module.sendIfDue(config.copy(type = "other", validResponseCodes = listOf(204), reportEventEnabled = false, reportUrl = null))
        assertEquals(ResultStatus.FAILURE, LastResultsStorage(host).lastResults["other"]?.status)
        assertEquals(3, server.requests.size)
        assertEquals(1, host.events.size)
    }

    @Test
    fun aRequestWaitsForTheResendIntervalOfItsLastStatus() {
        module.sendIfDue(config)
        // A second controller over the same host sees the stored SUCCESS, still within its hour,
        // and sends nothing.
        IdSyncRequestController(host, LastResultsStorage(host), identifiers).sendIfDue(config)
        assertEquals(1, server.requests.count { it.startsWith("/sync") })

        server.code = 500
        // The valid interval of 0 makes the stored success due, so a second request goes out and
        // gets 500; the next call sends a third, because the invalid interval is 0.
        module.sendIfDue(config.copy(resendIntervalForValidResponse = 0))
        module.sendIfDue(config)
        assertEquals(3, server.requests.count { it.startsWith("/sync") })
    }

    @Test
    fun configsWithoutTypeUrlOrValidCodesAreIgnored() {
        // Each config lacks one required field, and the test expects no request for any of them.
        module.sendIfDue(config.copy(type = ""))
        module.sendIfDue(config.copy(url = ""))
        module.sendIfDue(config.copy(validResponseCodes = emptyList()))
        assertEquals(emptyList<String>(), server.requests)
    }

    @Test
    fun aCellRequestWaitsForACellularNetwork() {
        val manager = host.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val cell = config.copy(preconditions = Preconditions(NetworkType.CELL))
        // The first pass reports Wi-Fi only and the second cellular, so only the second call
        // should send.
        for (transport in listOf(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_CELLULAR)) {
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addTransportType(transport)
            shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
            module.sendIfDue(cell)
        }
        assertEquals(1, server.requests.count { it.startsWith("/sync") })
    }

    @Test
    fun anIncompleteRequestIsNeitherStoredNorReported() {
        // Closing the server makes the request get no response, and the test expects neither a
        // stored result nor an event.
        server.close()
        module.sendIfDue(config)
        assertEquals(emptyMap<String, String?>(), host.stored)
        assertEquals(emptyList<String>(), host.events)
    }
}
