/*
 * Pairs a success flag with an optional error describing the failure.
 */
package com.galdarel

data class SimpleAdResult(
    val success: Boolean,
    val error: AdBridgeError? = null
)
