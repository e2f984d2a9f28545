// Stand-in for the NFC tag's NDEF I/O (Robolectric has no tag service): connecting and closing do
// nothing and reading the message returns the NDEF message the tag was discovered with.
// Registered as Robolectric shadows in src/test/resources/robolectric.properties.
package app.cyrania.stubs

import android.nfc.NdefMessage
import android.nfc.tech.Ndef
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(className = "android.nfc.tech.BasicTagTechnology")
open class TagTechnologyStub {
    @Implementation fun connect() = Unit

    @Implementation fun close() = Unit
}

@Implements(Ndef::class)
class NdefStub : TagTechnologyStub() {
    @RealObject private lateinit var real: Ndef

    @Implementation fun getNdefMessage(): NdefMessage? = real.cachedNdefMessage
}
