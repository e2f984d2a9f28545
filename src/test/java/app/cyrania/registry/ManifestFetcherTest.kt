/*
 * Checks ManifestFetcher against a local HTTP server: resolving the name and start URL, mapping
 * capability names, and the error messages for unknown capabilities, a start URL on another
 * origin, a missing manifest and non-HTTP URLs. It also checks that a fetched manifest encodes the
 * same as a ConsentPayload built from its fields.
 */
package app.cyrania.registry

import app.cyrania.TestHost
import app.cyrania.TestHost.url
import app.cyrania.catalog.Capability
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ManifestFetcherTest {
    @Test fun manifestsResolveStartUrlsAndRefuseUnknownCapabilitiesAndBadUrls() {
        val server = TestHost.serve(
            mapOf(
                "/app/manifest.json" to Triple(200, "application/json", """{"short_name":"Tasks","start_url":"../tasks/","requiredCapabilities":["alarms"]}"""),
                "/odd/manifest.json" to Triple(200, "application/json", """{"name":"Odd","requiredCapabilities":["media_capture"]}"""),
                "/away/manifest.json" to Triple(200, "application/json", """{"name":"Away","start_url":"https://elsewhere.example/","requiredCapabilities":["alarms"]}"""),
            ),
        )
        try {
            // The base is given as "/app" with no trailing slash, and the manifest is still found
            // at /app/manifest.json.
            val m = ManifestFetcher.fetch(server.url("/app"))
            assertEquals("Tasks", m.name)
            assertEquals(server.url("/tasks/"), m.startUrl)
            assertEquals(listOf(Capability.ALARMS), m.capabilities)
            // The test server is plain http, so the http flag is set.
            assertTrue(m.http)
            // The payload survives the trip to the consent screen.
            assertEquals(m.encode(), ConsentPayload(m.manifestUrl, m.name, m.startUrl, m.origin, listOf("alarms"), true).encode())
            assertTrue(runCatching { ManifestFetcher.fetch(server.url("/odd/")) }.exceptionOrNull()!!.message!!.startsWith("Unknown capability 'media_capture'"))
            assertEquals("start_url must be on the manifest's origin", runCatching { ManifestFetcher.fetch(server.url("/away/")) }.exceptionOrNull()?.message)
            // No manifest is served under /missing/, so the error ends with the status code.
            assertTrue(runCatching { ManifestFetcher.fetch(server.url("/missing/")) }.exceptionOrNull()!!.message!!.endsWith("HTTP 404"))
            assertEquals("Only http(s) URLs can be installed", runCatching { ManifestFetcher.fetch("ftp://x/") }.exceptionOrNull()?.message)
        } finally {
            server.stop(0)
        }
    }
}
