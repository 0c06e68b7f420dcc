// Stand-in for the analytics service's network API (not served at the version the id-sync module
// uses): how a network client connects and how much it reads.
package io.appmetrica.analytics.networkapi

import javax.net.ssl.SSLSocketFactory

class NetworkClientSettings private constructor(
    val sslSocketFactory: SSLSocketFactory?,
    val useCaches: Boolean,
    val instanceFollowRedirects: Boolean,
    val maxResponseSize: Int
) {
    class Builder {
        private var sslSocketFactory: SSLSocketFactory? = null
        private var useCaches = false
        private var instanceFollowRedirects = false
        private var maxResponseSize = Int.MAX_VALUE

        fun withSslSocketFactory(factory: SSLSocketFactory?): Builder = apply { sslSocketFactory = factory }
        fun withUseCaches(value: Boolean): Builder = apply { useCaches = value }
        fun withInstanceFollowRedirects(value: Boolean): Builder = apply { instanceFollowRedirects = value }
        fun withMaxResponseSize(value: Int): Builder = apply { maxResponseSize = value }

        fun build(): NetworkClientSettings =
            NetworkClientSettings(sslSocketFactory, useCaches, instanceFollowRedirects, maxResponseSize)
    }
}
