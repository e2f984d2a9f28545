/*
 * Exercises the workspace store of the app that TestHost sets up before each test: slug checking
 * on create, the current slug and default storage capability after create, mapping slugs to
 * origins and back, refusal of a path that climbs out of the project, and file write, edit, read
 * and grep.
 */
package app.cyrania.workspace

import app.cyrania.TestHost
import app.cyrania.catalog.Capability
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MyAppsStoreTest {
    @Before fun setUp() = TestHost.setUp()

    @Test fun slugsAreCheckedAndFilesStayInsideTheProject() {
        val store = TestHost.app.myApps
        assertTrue(runCatching { store.create("Bad Slug!") }.isFailure)
        store.create("notes")
        assertEquals("notes", store.currentSlug.value)
        assertEquals(listOf(Capability.STORAGE), store.readManifest("notes").capabilities)
        assertEquals("https://notes.myapps.local", MyAppsStore.origin("notes"))
        // Host lookup ignores case and gives null for a host outside myapps.local.
        assertEquals("notes", MyAppsStore.slugFromHost("NOTES.myapps.local"))
        assertNull(MyAppsStore.slugFromHost("notes.example.com"))
        assertTrue(runCatching { store.read("../other/secret.txt") }.isFailure)
        store.write("js/app.js", "let a = 1")
        store.edit("js/app.js", "1", "2")
        assertEquals("let a = 2", store.read("js/app.js"))
        // A grep hit comes back as path, line number and line text joined by colons.
        assertEquals("js/app.js:1:let a = 2", store.grep("a = 2", "**/*.js"))
    }
}
