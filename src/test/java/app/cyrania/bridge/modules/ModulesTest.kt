/*
 * Runs each bridge module (contacts, calendar, intents, notify, alarms, files) for one installed
 * web app through TestHost.invoke, then checks the result against Robolectric shadows of the
 * Android services involved. setUp resets TestHost and then installs the app with all six
 * capabilities at WHILE_USING. The tests still grant OS permissions one by one, because the bridge
 * checks those separately. The ok helper turns a BridgeOutcome.Ok into its JSON value and fails on
 * anything else.
 */
package app.cyrania.bridge.modules

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.CalendarContract
import android.util.Base64
import androidx.test.core.app.ActivityScenario
import app.cyrania.TestHost
import app.cyrania.alarms.AlarmReceiver
import app.cyrania.alarms.BootReceiver
import app.cyrania.bridge.BridgeOutcome
import app.cyrania.catalog.Capability
import app.cyrania.catalog.GrantLevel
import app.cyrania.data.AlarmEntity
import app.cyrania.data.InstalledWebApp
import app.cyrania.ui.host.WebViewHostActivity
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class ModulesTest {
    /**
     * Reassigned in setUp before every test, so each test works with a freshly installed app.
     */
    private lateinit var app: InstalledWebApp

    @Before fun setUp() {
        // Must come before install, because install writes into the host state that setUp
        // prepares.
        TestHost.setUp()
        app = TestHost.install(
            "Everything", "https://all.example",
            listOf(Capability.CONTACTS, Capability.CALENDAR, Capability.INTENTS, Capability.NOTIFY, Capability.ALARMS, Capability.FILES)
                .associateWith { GrantLevel.WHILE_USING },
        )
    }

    /**
     * Grants Android runtime permissions on the shadow application; this is a separate layer from
     * the capability grants given at install.
     */
    private fun grant(vararg permissions: String) = shadowOf(TestHost.app).grantPermissions(*permissions)

    /**
     * On a non-Ok outcome the method is invoked a second time to build the error message, so a
     * failing call runs twice and the message shows the second result.
     */
    private fun ok(method: String, args: String = "{}") =
        (TestHost.invoke(app, method, args) as? BridgeOutcome.Ok ?: error("$method: ${TestHost.invoke(app, method, args)}")).value

    @Test fun contactIsCreatedListedAndDeletedAndChangesReachTheApp() {
        grant(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        TestHost.startBridgeService()
        TestHost.idle()
        // The id returned by create is kept so that the same contact can be deleted at the end.
        val id = ok("contacts.create", """{"name":"Ada","phone":"+15550100"}""").jsonObject["id"]!!.jsonPrimitive.content
        val listed = ok("contacts.list").jsonArray.single().jsonObject
        assertEquals("Ada", listed["name"]!!.jsonPrimitive.content)
        assertEquals("+15550100", listed["phones"]!!.jsonArray.single().jsonPrimitive.content)
        // The provider's change reaches the granted app as contacts.changed (queued: no page is open).
        TestHost.await { runBlocking { TestHost.app.database.pendingEvents().forApp(app.id) }.any { it.event == "contacts.changed" } }
        ok("contacts.delete", """{"id":"$id"}""")
        assertEquals(0, ok("contacts.list").jsonArray.size)
    }

    @Test fun calendarNeedsItsPermissionsThenCreatesAndListsEvents() {
        // Without the OS calendar permissions the call fails with this exact code and message,
        // even though the capability is granted.
        assertEquals(BridgeOutcome.Err("os_permission_missing", "Calendar permission not granted to the launcher"), TestHost.invoke(app, "calendar.listCalendars"))
        grant(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        // Inserts the calendar straight through the provider; the new row's last path segment is
        // its id, which later goes into calendar.create as calendarId.
        val cal = TestHost.app.contentResolver.insert(
            CalendarContract.Calendars.CONTENT_URI, ContentValues().apply { put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Home") },
        )!!.lastPathSegment
        assertEquals("Home", ok("calendar.listCalendars").jsonArray.single().jsonObject["name"]!!.jsonPrimitive.content)
        ok("calendar.create", """{"calendarId":"$cal","title":"Dentist","dtStart":1000,"dtEnd":2000}""")
        // The window 0..5000 contains the event at 1000..2000.
        val events = ok("calendar.listEvents", """{"start":0,"end":5000}""").jsonArray
        assertEquals("Dentist", events.single().jsonObject["title"]!!.jsonPrimitive.content)
        // A window starting at 3000 lies after the event's end at 2000, so the event is left out.
        assertEquals(0, ok("calendar.listEvents", """{"start":3000,"end":5000}""").jsonArray.size)
    }

    @Test fun intentsOpenAllowedSchemesOnly() {
        // The geo scheme is accepted, and the app gets a chooser whose EXTRA_INTENT carries the
        // URL as data.
        ok("intents.open", """{"url":"geo:0,0?q=cafe"}""")
        val chooser = shadowOf(TestHost.app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Uri.parse("geo:0,0?q=cafe"), chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.data)
        // A file URL is refused before anything is started.
        assertEquals(BridgeOutcome.Err("invalid_args", "scheme not allowed"), TestHost.invoke(app, "intents.open", """{"url":"file:///etc/hosts"}"""))
    }

    @Test fun notificationOpensTheAppAtItsUrl() {
        grant(Manifest.permission.POST_NOTIFICATIONS)
        ok("notify.post", """{"title":"Ready","body":"Your order","url":"https://all.example/orders/7"}""")
        // Picks the notification by its title extra, so notifications posted by other code do not
        // disturb the check.
        val posted = shadowOf(TestHost.app.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.extras.getString("android.title") == "Ready" }
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(app.id, tap.getStringExtra(WebViewHostActivity.EXTRA_WEB_APP_ID))
        assertEquals("https://all.example/orders/7", tap.getStringExtra(WebViewHostActivity.EXTRA_URL))
        // A later post with the same title and another URL leaves the first one's tap target alone.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        ok("notify.post", """{"title":"Ready","body":"Your other order","url":"https://all.example/orders/8"}""")
        val taps = shadowOf(TestHost.app.getSystemService(NotificationManager::class.java)).allNotifications
            .filter { it.extras.getString("android.title") == "Ready" }.map { shadowOf(it.contentIntent).savedIntent.getStringExtra(WebViewHostActivity.EXTRA_URL) }
        // Compared as a set because the order of allNotifications is not part of the check.
        assertEquals(setOf("https://all.example/orders/7", "https://all.example/orders/8"), taps.toSet())
    }

    @Test fun alarmFiresToTheAppAndBootRearmsOrFires() {
        // The service is kept because Robolectric only records started services; the test has to
        // hand each start to onStartCommand itself.
        val service = TestHost.startBridgeService()
        // One minute ahead, so the alarm is only scheduled and does not fire at once.
        val at = System.currentTimeMillis() + 60_000
        val id = ok("alarms.schedule", """{"triggerAt":$at,"title":"Stretch","body":"Now"}""").jsonObject["id"]!!.jsonPrimitive.content
        assertEquals(id, ok("alarms.list").jsonArray.single().jsonObject["id"]!!.jsonPrimitive.content)
        val alarmManager = shadowOf(TestHost.app.getSystemService(AlarmManager::class.java))
        val scheduled = alarmManager.nextScheduledAlarm!!
        // The AlarmManager entry uses exactly the requested trigger time in milliseconds.
        assertEquals(at, scheduled.triggerAtTime)

        // The system delivers the alarm to AlarmReceiver, which hands it to the service.
        AlarmReceiver().onReceive(TestHost.app, shadowOf(scheduled.operation).savedIntent)
        // Delivers the start that AlarmReceiver asked for, as the system would.
        service.onStartCommand(shadowOf(TestHost.app).nextStartedService, 0, 2)
        // A fired alarm is removed from the repository; await polls until that happens.
        TestHost.await { runBlocking { TestHost.repo.getAlarm(id) } == null }
        assertTrue(runBlocking { TestHost.app.database.pendingEvents().forApp(app.id) }.any { it.event == "alarms.fired" })
        assertTrue(shadowOf(TestHost.app.getSystemService(NotificationManager::class.java)).allNotifications.any { it.extras.getString("android.title") == "Stretch" })

        // After a reboot, a future alarm is armed again and an overdue one fires at once.
        runBlocking {
            // Rows are written straight to the repository, bypassing the bridge; "overdue" has
            // trigger time 1, long in the past.
            TestHost.repo.insertAlarm(AlarmEntity("future", app.id, at, "Later", "", null))
            TestHost.repo.insertAlarm(AlarmEntity("overdue", app.id, 1, "Missed", "", null))
        }
        BootReceiver().onReceive(TestHost.app, Intent(Intent.ACTION_BOOT_COMPLETED))
        TestHost.await { shadowOf(TestHost.app).peekNextStartedService() != null }
        // The overdue alarm is handed to the service at once, named by its alarmId extra.
        assertEquals("overdue", shadowOf(TestHost.app).nextStartedService.getStringExtra("alarmId"))
        // The future alarm instead comes back as an AlarmManager entry whose intent carries its
        // alarmId.
        TestHost.await { alarmManager.scheduledAlarms.any { shadowOf(it.operation).savedIntent.getStringExtra("alarmId") == "future" } }
    }

    @Test fun filesWriteToDownloadsReadsBackAndPickersAnswerOnceAcrossARotation() {
        // mkdirs makes sure the Downloads folder exists under Robolectric's storage before
        // anything is written to it.
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
        val path = File(downloads, "note.txt").path
        // NO_WRAP keeps the encoded text free of line breaks, so it can be compared as-is with
        // what files.read returns.
        val text = Base64.encodeToString("hello".toByteArray(), Base64.NO_WRAP)
        ok("files.write", """{"path":"$path","base64":"$text"}""")
        assertEquals(text, ok("files.read", """{"path":"$path"}""").jsonObject["base64"]!!.jsonPrimitive.content)
        // A file inside the launcher's own filesDir is outside the allowlist and is refused with
        // not_granted.
        assertEquals(
            BridgeOutcome.Err("not_granted", "path not in allowlist"),
            TestHost.invoke(app, "files.read", """{"path":"${TestHost.app.filesDir}/freedom.db"}"""),
        )
        // A move into a folder that does not exist fails, and the file stays.
        assertEquals(BridgeOutcome.Err("invalid_args", "move failed"), TestHost.invoke(app, "files.move", """{"from":"$path","to":"$downloads/none/note.txt"}"""))
        // The failed move leaves the source file where it was.
        assertTrue(File(path).exists())

        // Each picker is shown once although its activity is recreated meanwhile, and answers once.
        fun pick(method: String, result: Intent): BridgeOutcome {
            var picked: BridgeOutcome? = null
            // The invoke blocks until the picker answers, so it runs on its own thread while the
            // test thread drives the activity.
            Thread { picked = TestHost.invoke(app, method, """{"mime":"image/*"}""") }.start()
            TestHost.await { shadowOf(TestHost.app).peekNextStartedActivity() != null }
            // Robolectric does not launch started activities by itself, so the started intent is
            // launched here as a scenario.
            val scenario = ActivityScenario.launch<android.app.Activity>(shadowOf(TestHost.app).nextStartedActivity)
            lateinit var request: Intent
            // Captures the picker request that the activity started for a result, so the same
            // request can be answered later.
            scenario.onActivity { request = shadowOf(it).nextStartedActivityForResult.intent }
            // Cleared so that later waits only see activities started after this point.
            shadowOf(TestHost.app).clearNextStartedActivities()
            scenario.recreate().onActivity { activity ->
                assertEquals(null, shadowOf(activity).peekNextStartedActivityForResult())
                // The answer goes to the recreated activity; the outcome must still reach the
                // waiting invoke exactly once.
                shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, result)
            }
            TestHost.await { picked != null }
            return picked!!
        }
        val media = (pick("files.pickMedia", Intent().setData(Uri.parse("content://com.android.contacts/data/photo.png"))) as BridgeOutcome.Ok).value as JsonObject
        assertEquals("content://com.android.contacts/data/photo.png", media["uri"]!!.jsonPrimitive.content)
        // The media result carries both the picked uri and a mime type, here image/png.
        assertEquals("image/png", media["mime"]!!.jsonPrimitive.content)
        val tree = "content://com.android.externalstorage.documents/tree/primary%3ADocs"
        assertEquals(BridgeOutcome.Ok(buildJsonObject { put("uri", tree) }), pick("files.pickTree", Intent().setData(Uri.parse(tree))))
        // The picked tree uri is also stored on the app's row as filesTreeUri, not only returned.
        assertEquals(tree, runBlocking { TestHost.repo.getApp(app.id) }!!.filesTreeUri)
    }
}
