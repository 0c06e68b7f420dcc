// Stand-in for the analytics service's core API (the host program; not served at the version the
// id-sync module uses): the identifiers the host gives its modules.
package io.appmetrica.analytics.coreapi.internal.identifiers

class SdkIdentifiers(val uuid: String?, val deviceId: String?)
