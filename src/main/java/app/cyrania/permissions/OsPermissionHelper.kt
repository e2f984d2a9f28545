package app.cyrania.permissions

import android.Manifest
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings

import androidx.core.content.ContextCompat

import app.cyrania.catalog.Capability

/**
 * Bepaalt welke OS-runtime-permissions de webapp nodig heeft (afgeleid van
 * zijn capabilities) en of de special-access (MANAGE_ALL_FILES) ontbreekt.
 * Voert de requests niet zelf uit.
 */
object OsPermissionHelper {

    /** Runtime-permissions voor de gegeven capabilities (geen dubbels). */
    fun runtimePermissionsFor(capabilities: List<Capability>): List<String> {
        // Several capabilities add the same permission, e.g. POST_NOTIFICATIONS from SMS, NOTIFY,
        // ALARMS and MAIL. Duplicates stay in until the final distinct().
        val out = mutableListOf<String>()
        for (cap in capabilities) {
            when (cap) {
                Capability.GEOLOCATION -> {
                    out.add(Manifest.permission.ACCESS_FINE_LOCATION)
                    out.add(Manifest.permission.ACCESS_COARSE_LOCATION)
                }
                Capability.CONTACTS -> {
                    out.add(Manifest.permission.READ_CONTACTS)
                    out.add(Manifest.permission.WRITE_CONTACTS)
                }
                // Telefonie = bellen, het oproeplogboek, oproep aannemen en het toestel-nummer lezen.
                Capability.TELEPHONY -> {
                    out.add(Manifest.permission.CALL_PHONE)
                    out.add(Manifest.permission.READ_CALL_LOG)
                    out.add(Manifest.permission.WRITE_CALL_LOG)
                    out.add(Manifest.permission.ANSWER_PHONE_CALLS)
                    out.add(Manifest.permission.READ_PHONE_NUMBERS)
                }
                // sms = verzenden + ontvangen + lezen + MMS + WAP-push + telefoonstatus,
                // samen met POST_NOTIFICATIONS.
                Capability.SMS -> {
                    out.add(Manifest.permission.SEND_SMS)
                    out.add(Manifest.permission.RECEIVE_SMS)
                    out.add(Manifest.permission.READ_SMS)
                    out.add(Manifest.permission.RECEIVE_MMS)
                    out.add(Manifest.permission.RECEIVE_WAP_PUSH)
                    out.add(Manifest.permission.READ_PHONE_STATE)
                    out.add(Manifest.permission.POST_NOTIFICATIONS)
                }
                Capability.NOTIFY, Capability.NOTIFICATIONS -> {
                    out.add(Manifest.permission.POST_NOTIFICATIONS)
                }
                Capability.CALENDAR -> {
                    out.add(Manifest.permission.READ_CALENDAR)
                    out.add(Manifest.permission.WRITE_CALENDAR)
                }
                Capability.ALARMS -> {
                    out.add(Manifest.permission.POST_NOTIFICATIONS)
                }
                Capability.MAIL -> {
                    out.add(Manifest.permission.POST_NOTIFICATIONS)
                }
                Capability.BLUETOOTH -> {
                    // From Android 12 (S) the split Bluetooth permissions apply. Before that,
                    // Bluetooth scanning also needs fine location.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        out.add(Manifest.permission.BLUETOOTH_CONNECT)
                        out.add(Manifest.permission.BLUETOOTH_SCAN)
                        out.add(Manifest.permission.BLUETOOTH_ADVERTISE)
                    } else {
                        out.add(Manifest.permission.BLUETOOTH)
                        out.add(Manifest.permission.BLUETOOTH_ADMIN)
                        out.add(Manifest.permission.ACCESS_FINE_LOCATION)
                    }
                }
                Capability.MEDIA_CAPTURE -> {
                    out.add(Manifest.permission.CAMERA)
                    out.add(Manifest.permission.RECORD_AUDIO)
                }
                Capability.NFC -> {
                    out.add(Manifest.permission.NFC)
                }
                // Geen runtime-permissions; FILES gebruikt de special-access (zie needsAllFiles).
                Capability.STORAGE, Capability.FILES, Capability.USB, Capability.INTENTS -> Unit
            }
        }
        // distinct() keeps the first occurrence in order. For example, GEOLOCATION plus BLUETOOTH
        // below S yields ACCESS_FINE_LOCATION once, at its first position.
        return out.distinct()
    }

    /** Van de runtime-permissions: de niet-verleende (voor de permission-request). */
    fun missingRuntime(context: Context, capabilities: List<Capability>): List<String> =
        runtimePermissionsFor(capabilities).filter {
            // An empty result means every needed permission is granted. An empty capability list
            // also gives an empty result.
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }

    /**
     * `true` als de files-'all'-variant actief is, de FILES-capability is opgevraagd en
     * "toegang tot alle bestanden" nog niet is verleend.
     */
    fun needsAllFiles(capabilities: List<Capability>, filesAllAccess: Boolean): Boolean =
        filesAllAccess &&
            capabilities.contains(Capability.FILES) &&
            !Environment.isExternalStorageManager()

    /** Het intent voor "Toegang tot alle bestanden" (MANAGE_ALL_FILES_ACCESS). */
    fun allFilesSettingsIntent(context: Context): Intent =
        Intent(
            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
            Uri.parse("package:${context.packageName}")
        )

    /** `true` als de app sms-capability heeft maar nog de standaard-SMS-rol mist. */
    fun needsSmsRole(context: Context, capabilities: List<Capability>): Boolean {
        if (!capabilities.contains(Capability.SMS)) return false
        // Without a RoleManager this returns false, so no role request is offered.
        val rm = context.getSystemService(RoleManager::class.java) ?: return false
        return !rm.isRoleHeld(RoleManager.ROLE_SMS)
    }

    /** System-dialoog om ons de SMS-rol te geven (null zonder RoleManager). */
    fun smsRoleIntent(context: Context): Intent? =
        context.getSystemService(RoleManager::class.java)
            ?.createRequestRoleIntent(RoleManager.ROLE_SMS)

    /** `true` als de app telefonie-capability heeft maar nog de standaard-telefoonapp-rol mist. */
    fun needsDialerRole(context: Context, capabilities: List<Capability>): Boolean {
        if (!capabilities.contains(Capability.TELEPHONY)) return false
        // Same as the SMS case: no RoleManager means false, so no dialer-role request.
        val rm = context.getSystemService(RoleManager::class.java) ?: return false
        return !rm.isRoleHeld(RoleManager.ROLE_DIALER)
    }

    /** System-dialoog om ons de standaard-telefoonapp-rol te geven (null zonder RoleManager). */
    fun dialerRoleIntent(context: Context): Intent? =
        context.getSystemService(RoleManager::class.java)
            ?.createRequestRoleIntent(RoleManager.ROLE_DIALER)

    /** `true` als Google Play-services aanwezig zijn. */
    fun isGmsPresent(context: Context): Boolean = try {
        // Flags 0: only the package's existence matters. NameNotFoundException means it is not
        // installed.
        context.packageManager.getPackageInfo("com.google.android.gms", 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
