/*
 * Checks the gate BridgeService applies to each call, and the repository rule that at most one app
 * holds SMS. The first test sends a foreign origin, the same origin spelled with its default port,
 * an unknown method, geolocation.get, and a capability set to DENIED. It then reads their outcomes
 * back from the usage log. The second test moves SMS between two apps through setGrant.
 */
package app.cyrania.bridge

import app.cyrania.TestHost
import app.cyrania.catalog.Capability
import app.cyrania.catalog.GrantLevel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GatingRulesTest {
    @Before fun setUp() = TestHost.setUp()

    @Test fun serviceRefusesOtherOriginsUnknownOrStandardMethodsAndRevokedGrantsAndLogsEach() {
        val app = TestHost.install("A", "https://a.example", mapOf(Capability.ALARMS to GrantLevel.DENIED, Capability.GEOLOCATION to GrantLevel.WHILE_USING))
        val service = TestHost.startBridgeService()
        // Local helper with empty args; the origin defaults to the app's own.
        fun call(method: String, origin: String? = app.origin) = runBlocking { service.invoke(app, method, JsonObject(emptyMap()), origin) }
        // A foreign origin is refused as origin_mismatch before the denied alarms grant comes into
        // play.
        assertEquals("origin_mismatch", (call("alarms.list", "https://evil.example") as BridgeOutcome.Err).code)
        // The same origin written with its default port is still the same origin.
        assertEquals("not_granted", (call("alarms.list", "https://A.example:443") as BridgeOutcome.Err).code)
        assertEquals("unsupported", (call("teleport.now") as BridgeOutcome.Err).code)
        // geolocation.get is refused as unsupported even though the app holds geolocation while
        // using.
        assertEquals("unsupported", (call("geolocation.get") as BridgeOutcome.Err).code)
        // The ten most recent log rows; this test writes four.
        val log = runBlocking { TestHost.app.database.usageLog().observeRecent(10).first() }
        // Rows logged within one millisecond share a timestamp; their ids keep the order of the calls.
        assertEquals(listOf("unsupported", "unsupported", "not_granted", "origin_mismatch"), log.sortedByDescending { it.id }.map { it.outcome })
    }

    @Test fun grantingSmsToOneAppTakesItFromTheOtherAndDeniedHoldersDoNotCount() {
        val first = TestHost.install("First", "https://first.example", mapOf(Capability.SMS to GrantLevel.WHILE_USING))
        val second = TestHost.install("Second", "https://second.example", mapOf(Capability.NOTIFY to GrantLevel.WHILE_USING))
        runBlocking {
            // Granting SMS to the second app sets the first app's SMS grant to DENIED.
            TestHost.repo.setGrant(second.id, Capability.SMS, GrantLevel.WHILE_USING)
            assertEquals(GrantLevel.DENIED, TestHost.repo.grantLevel(first.id, Capability.SMS))
            assertEquals(second.id, TestHost.repo.smsHolderId())
            TestHost.repo.setGrant(second.id, Capability.SMS, GrantLevel.DENIED)
            // Once the second app's SMS grant is denied, there is no holder, since the first app's
            // DENIED grant does not count.
            assertEquals(null, TestHost.repo.smsHolderId())
        }
    }
}
