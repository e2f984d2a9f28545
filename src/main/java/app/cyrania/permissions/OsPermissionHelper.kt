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
 * Works out which OS runtime permissions a web app needs (derived from its
 * capabilities) and whether the special access (MANAGE_ALL_FILES) is missing.
 * It does not make the requests itself.
 */
object OsPermissionHelper {

    /** Runtime permissions for the given capabilities (no duplicates). */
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
                // Telephony = placing calls, the call log, answering calls and reading the phone number.
                Capability.TELEPHONY -> {
                    out.add(Manifest.permission.CALL_PHONE)
                    out.add(Manifest.permission.READ_CALL_LOG)
                    out.add(Manifest.permission.WRITE_CALL_LOG)
                    out.add(Manifest.permission.ANSWER_PHONE_CALLS)
                    out.add(Manifest.permission.READ_PHONE_NUMBERS)
                }
                // sms = sending + receiving + reading + MMS + WAP push + phone state,
                // together with POST_NOTIFICATIONS.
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
                // No runtime permissions; FILES uses the special access (see needsAllFiles).
                Capability.STORAGE, Capability.FILES, Capability.USB, Capability.INTENTS -> Unit
            }
        }
        // distinct() keeps the first occurrence in order. For example, GEOLOCATION plus BLUETOOTH
        // below S yields ACCESS_FINE_LOCATION once, at its first position.
        return out.distinct()
    }

    /** The runtime permissions not granted yet (for the permission request). */
    fun missingRuntime(context: Context, capabilities: List<Capability>): List<String> =
        runtimePermissionsFor(capabilities).filter {
            // An empty result means every needed permission is granted. An empty capability list
            // also gives an empty result.
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }

    /**
     * `true` when the files 'all' variant is on, the FILES capability is requested and
     * "all files access" is not granted yet.
     */
    fun needsAllFiles(capabilities: List<Capability>, filesAllAccess: Boolean): Boolean =
        filesAllAccess &&
            capabilities.contains(Capability.FILES) &&
            !Environment.isExternalStorageManager()

    /** The intent for "All files access" (MANAGE_ALL_FILES_ACCESS). */
    fun allFilesSettingsIntent(context: Context): Intent =
        Intent(
            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
            Uri.parse("package:${context.packageName}")
        )

    /** `true` when the app has the sms capability but the launcher lacks the default SMS role. */
    fun needsSmsRole(context: Context, capabilities: List<Capability>): Boolean {
        if (!capabilities.contains(Capability.SMS)) return false
        // Without a RoleManager this returns false, so no role request is offered.
        val rm = context.getSystemService(RoleManager::class.java) ?: return false
        return !rm.isRoleHeld(RoleManager.ROLE_SMS)
    }

    /** The system dialog that gives the launcher the SMS role (null without a RoleManager). */
    fun smsRoleIntent(context: Context): Intent? =
        context.getSystemService(RoleManager::class.java)
            ?.createRequestRoleIntent(RoleManager.ROLE_SMS)

    /** `true` when the app has the telephony capability but the launcher lacks the default dialer role. */
    fun needsDialerRole(context: Context, capabilities: List<Capability>): Boolean {
        if (!capabilities.contains(Capability.TELEPHONY)) return false
        // Same as the SMS case: no RoleManager means false, so no dialer-role request.
        val rm = context.getSystemService(RoleManager::class.java) ?: return false
        return !rm.isRoleHeld(RoleManager.ROLE_DIALER)
    }

    /** The system dialog that gives the launcher the default dialer role (null without a RoleManager). */
    fun dialerRoleIntent(context: Context): Intent? =
        context.getSystemService(RoleManager::class.java)
            ?.createRequestRoleIntent(RoleManager.ROLE_DIALER)

    /** `true` when Google Play services are installed. */
    fun isGmsPresent(context: Context): Boolean = try {
        // Flags 0: only the package's existence matters. NameNotFoundException means it is not
        // installed.
        context.packageManager.getPackageInfo("com.google.android.gms", 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
