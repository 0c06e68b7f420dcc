// Stand-in for the analytics service's network API (not served at the version the id-sync module
// uses): a GET request with its headers.
package io.appmetrica.analytics.networkapi

class Request private constructor(val url: String, val headers: Map<String, String>) {

    class Builder(private val url: String) {
        private val headers = LinkedHashMap<String, String>()

        fun addHeader(name: String, value: String): Builder = apply { headers[name] = value }

        fun build(): Request = Request(url, headers)
    }
}
