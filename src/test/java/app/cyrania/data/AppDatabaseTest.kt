/*
 * Runs Room DAO round trips against an in-memory AppDatabase: a web app row read back by id and by
 * origin, and the ordering, trimming and per-capability deletion of pending events.
 */
package app.cyrania.data

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AppDatabaseTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets a fresh empty database;
     * main-thread queries are allowed because runBlocking runs on the test thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(
        ApplicationProvider.getApplicationContext(), AppDatabase::class.java,
    ).allowMainThreadQueries().build()

    @After fun close() = db.close()

    @Test fun webAppRowRoundTrips() = runBlocking {
        val app = WebAppEntity("a1", "Notes", "https://n.example/", "https://n.example", "https://n.example/manifest.json", "[\"contacts\"]")
        db.webApps().upsert(app)
        assertEquals(app, db.webApps().get("a1"))
        assertEquals(app, db.webApps().byOrigin("https://n.example"))
    }

    @Test fun pendingEventsReadOldestFirstAndTrimKeepsNewest() = runBlocking {
        // Inserted out of order, as 30, 10, 20, so the next line shows that forApp sorts by
        // timestamp, oldest first.
        for (t in listOf(30L, 10L, 20L)) db.pendingEvents().insert(PendingEventEntity(webAppId = "a1", event = "sms.received", payloadJson = "{\"t\":$t}", timestamp = t))
        assertEquals(listOf(10L, 20L, 30L), db.pendingEvents().forApp("a1").map { it.timestamp })
        // Trimming to 2 drops the oldest event (10) and keeps 20 and 30.
        db.pendingEvents().trim("a1", 2)
        assertEquals(listOf(20L, 30L), db.pendingEvents().forApp("a1").map { it.timestamp })
        // Deleting for capability "sms" removes the remaining sms.received events.
        db.pendingEvents().deleteForCapability("a1", "sms")
        assertEquals(emptyList<PendingEventEntity>(), db.pendingEvents().forApp("a1"))
    }
}
